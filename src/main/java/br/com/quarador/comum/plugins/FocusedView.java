package br.com.quarador.comum.plugins;

import android.app.Activity;
import android.view.View;

import br.com.quarador.comum.singletons.AppModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FocusedView extends CordovaPlugin {

    private String REDRAW = "redraw";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result;

        if (REDRAW.equals(action)) {
            // The context held by AppModel must be an Activity for this cast to hold.
            View currentView = ((Activity)AppModel.getInstance().getContext()).getCurrentFocus();
            // postInvalidate may be called off the UI thread; the redraw happens on a later frame.
            // With no view holding focus there is nothing to redraw.
            if (currentView != null) {
                currentView.postInvalidate();
            }
            callbackContext.success();

            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

}
