/*
 * Cordova plugin that copies a string from JavaScript to the system clipboard through the older
 * android.text ClipboardManager, which it fetches on the first call and then reuses.
 */
package br.com.quarador.comum.plugins;

import android.content.Context;
import android.text.ClipboardManager;

import br.com.quarador.BibliotecaComum.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Clipboard extends CordovaPlugin {
	
	private ClipboardManager clipboardManager;
	
	private String COPY_TEXT = "copyText";
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if(this.clipboardManager == null) {
			this.clipboardManager = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);	
		}
		
		boolean resultado;
		
		if(COPY_TEXT.equals(action)) {
			try {
				// A missing first argument makes get throw, and a non-string one makes the cast
				// throw. Both are caught and reported with the localized error text, and the
				// action still counts as handled.
				String text = (String) args.get(0);
				this.clipboardManager.setText(text);
				callbackContext.success();
			} catch (Exception e) {
				callbackContext.error(cordova.getActivity().getString(R.string.nao_foi_possivel_copiar_texto));
			}
			
			resultado = true;
		} else {
			resultado = false;
		}
		
		return resultado;
	}
}
