/*
 * Cordova plugin that shows a list dialog and returns the chosen item to JavaScript. execute keeps
 * the callback and passes the title and labels to show, which builds the AlertDialog on the UI
 * thread. A click on an item answers with its 1-based position. No listener is set for cancel or
 * dismiss, so closing the dialog without a choice sends no answer.
 */
package br.com.quarador.comum.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ChooserDialog extends CordovaPlugin {

	protected static final String TAG = ChooserDialog.class.getSimpleName();
	
	private CallbackContext callbackContext;

	private String SHOW = "show";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean resultado = true;
		
		if(SHOW.equals(action)) {
			// Only the latest callback is kept; a second show before a choice redirects the answer
			// of the earlier dialog to the new call.
			this.callbackContext = callbackContext;
			show(args.getString(0), args.getJSONArray(1));
		} else {
			resultado = false;
		}
		
		return resultado;
	}

	public synchronized void show(final String title, final JSONArray buttonLabels) {

	    Runnable runnable = new Runnable() {
	    	
			public void run() {

		    	List<String> items = new ArrayList<String>();
				// A label that fails to read is logged and left out, which shifts the positions
				// reported for every later item by one.
				for(int i = 0; i < buttonLabels.length(); i++) {
					try {
						items.add(buttonLabels.getString(i));
					} catch (JSONException e) {
						Log.e(TAG, "show: invalid json!");
					}
				}
				
				CharSequence[] ccItems = items.toArray(new CharSequence[items.size()]);
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				
				dialogBuilder.setTitle(title);
				dialogBuilder.setItems(ccItems, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is 0-based, so the first item is reported as 1.
						callbackContext.success(which + 1);
					}
				});
				
				AlertDialog alertDialog = dialogBuilder.create();
				
				alertDialog.show();
			}
		};
		// The dialog is built and shown on the activity's UI thread, as Android views require.
		cordova.getActivity().runOnUiThread(runnable);
	}
}
