/*
 * Cordova plugin that returns app parameters to JavaScript and decides how URL loads are handled.
 * The parameters action answers with a JSON object holding the app version, the package
 * identifier, the Facebook app ID and a cache folder path. Any other action returns false.
 */
package br.com.quarador.comum.plugins;

import android.os.Environment;

import br.com.quarador.comum.singletons.AppModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManifest extends CordovaPlugin {

	private String PARAMETERS = "parameters";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean resultado;
		
		if (PARAMETERS.equals(action)) {
			JSONObject obj = new JSONObject();
            obj.put("appVersion", AppModel.getInstance().versaodoAplicativo());
            obj.put("packageName", AppModel.getInstance().getIdentificadordoAplicativo());
            obj.put("facebookAppID", AppModel.getInstance().getFacebookAppId());
            // The folder is the public Downloads directory followed by the identifier; for
            // example, identifier "x.y" gives "<Downloads>/x.y".
            obj.put("cacheFolder", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + AppModel.getInstance().getIdentificadordoAplicativo());
            callbackContext.success(obj);
            resultado = true;
		} else {
			resultado = false;
		}
		
		return resultado;
	}
	
	@Override
	public boolean onOverrideUrlLoading(String url) {
		// Returns false only for URLs beginning with "tel:"; every other URL is reported to
		// Cordova as handled by this plugin.
		return !url.startsWith("tel:");
	}
}
