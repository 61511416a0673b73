/*
 * Opens a system chooser for picking a file and reports the chosen file's path and guessed MIME
 * type back to the web layer. pick builds a content intent with FileChooserUtils and starts it
 * under REQUEST_PICK_FILE. onActivityResult then answers through the callback saved by the most
 * recent execute call.
 */
package br.com.quarador.comum.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.quarador.comum.singletons.AppModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileChooser extends CordovaPlugin {

    protected static final String TAG = FileChooser.class.getSimpleName();

    private String
        PICK = "pick";

    private CallbackContext callback;

    public static final int REQUEST_PICK_FILE = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Saved for every action before matching, so a later call replaces the callback that a
        // pending pick would have answered.
        callback = callbackContext;

        if (PICK.equals(action)) {
            return pick(args);
        }

        return false;
    }

    private boolean pick(JSONArray args) throws JSONException {
        // args[0] is the title shown on the chooser.
        String title = args.getString(0);
        Intent targetIntent = FileChooserUtils.createGetContentIntent();
        Intent pickIntent = Intent.createChooser(targetIntent, title);

        cordova.startActivityForResult(this, pickIntent, REQUEST_PICK_FILE);

        // Returning true only means the request was started; the answer comes later through
        // onActivityResult.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_FILE:
                // Any result other than RESULT_OK, such as the user backing out, sends no callback
                // at all.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();

                    if (uri != null) {
                        String path = FileChooserUtils.getPath(
                            AppModel.getInstance().getContext(),
                            data.getData()
                        );
                        String mimeType = FileChooserUtils.guessMimeType(uri);

                        try {
                            JSONObject obj = new JSONObject();

                            // Sent as {"path": ..., "mimeType": ...}, with both values computed by
                            // FileChooserUtils.
                            obj.put("path", path);
                            obj.put("mimeType", mimeType);

                            callback.success(obj);
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "onActivityResult: invalid json!");
                            callback.error("Não foi possível obter as informações do arquivo escolhido");
                        }
                    }
                    else {
                        // A successful result that carries no data URI is reported as an error
                        // saying no file was chosen.
                        callback.error("Nenhum arquivo foi escolhido");
                    }
                }
        }
    }

}
