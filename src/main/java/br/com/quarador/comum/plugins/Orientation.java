/*
 * Answers orientation requests from the web layer: "check" returns whether the app is in
 * landscape, as read from AppModel, while "lock" and "unlock" change nothing and only report
 * success.
 */
package br.com.quarador.comum.plugins;

import br.com.quarador.comum.singletons.AppModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Orientation extends CordovaPlugin {

    private String
        LOCK = "lock",
        UNLOCK = "unlock",
        CHECK = "check";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;

        if (LOCK.equals(action)) {
            // Não implementado; apenas reporta sucesso
            callbackContext.success();
        }
        else if (UNLOCK.equals(action)) {
            // Não implementado; apenas reporta sucesso
            callbackContext.success();
        }
        else if (CHECK.equals(action)) {
            JSONObject obj = new JSONObject();

            // The JavaScript side receives e.g. {"isLandscape": true}.
            obj.put("isLandscape", AppModel.getInstance().modoPaisagem());

            callbackContext.success(obj);
        }
        else {
            // Unknown actions return false so Cordova reports them as not handled.
            result = false;
        }

        return result;
    }

}
