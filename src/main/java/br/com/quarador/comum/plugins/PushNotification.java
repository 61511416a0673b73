/*
 * Connects OneSignal push notifications to the web layer. initialize starts the SDK with a
 * received handler that only logs and an opened handler that forwards taps to JavaScript. execute
 * lets the page register, add or remove tags, and fetch a pending notification. A static
 * lastNotification is shared by loadNotification, the opened handler and checkLastNotification:
 * the first two set it, and checkLastNotification hands it out once and then clears it.
 */
package br.com.quarador.comum.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification extends CordovaPlugin {

    protected static final String TAG = PushNotification.class.getSimpleName();

    private String
        REGISTER_FOR_REMOTE_NOTIFICATION = "registerForRemoteNotification",
        ADD_TAG = "addTag",
        REMOVE_TAG = "removeTag",
        CHECK_LAST_NOTIFICATION = "checkLastNotification";

    /**
     * Static so that loadNotification, which runs without a plugin instance, can fill it.
     */
    private static JSONObject lastNotification;
    private Activity cordovaActivity;
    private CordovaWebView webView;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        cordovaActivity = cordova.getActivity();
        // Kept for the opened handler, which injects JavaScript into this web view.
        this.webView = webView;

        OneSignal
            .startInit(cordovaActivity)
            .setNotificationReceivedHandler(new PushNotificationReceivedHandler())
            .setNotificationOpenedHandler(new PushNotificationOpenedHandler())
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.InAppAlert)
            .init()
        ;

        // Verbose output goes to logcat, and no log is shown on screen.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;

        if (REGISTER_FOR_REMOTE_NOTIFICATION.equals(action)) {
            // Nothing is done here beyond reporting success; OneSignal is already set up in
            // initialize.
            callbackContext.success();
        }
        else if (ADD_TAG.equals(action)) {
            addTag(args.getString(0), args.getString(1));
            callbackContext.success();
        }
        else if (REMOVE_TAG.equals(action)) {
            removeTag(args.getString(0));
            callbackContext.success();
        }
        else if (CHECK_LAST_NOTIFICATION.equals(action)) {
            if (lastNotification != null) {
                callbackContext.success(lastNotification);
                // Cleared so the same notification is delivered only once; a second check takes
                // the error path.
                lastNotification = null; // limpa..
            }
            else {
                // The empty error message only signals that no notification is waiting.
                callbackContext.error("");
            }
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Envia uma tag com seu valor para a central de mensagens.
     */
    private void addTag (String key, String value) {
        OneSignal.sendTag(key, value);
    }

    /**
     * Remove uma tag da central de mensagens.
     */
    private void removeTag (String tag) {
        OneSignal.deleteTag(tag);
    }

    /**
     * Loads the notification carried by the given intent.
     */
    public static boolean loadNotification (Intent intent) {
        JSONObject notification = null;
        Bundle extras = intent.getExtras();

        // The "com.parse.Data" extra must be JSON holding a "notificacao" object, e.g.
        // {"notificacao":{...}} yields the inner object; anything else leaves notification null.
        if (extras != null && extras.getString("com.parse.Data") != null) {
            String jsonData = extras.getString("com.parse.Data");

            try {
                JSONObject json = new JSONObject(jsonData);
                notification = json.getJSONObject("notificacao");
            }
            catch (JSONException e) {
                Log.e(TAG, "loadNotification: invalid json data");
            }
        }

        // Assigned even when null, so an intent without valid data clears any earlier pending
        // notification.
        lastNotification = notification;
        return notification != null;
    }

    /**
     * Callback called when a message is received from the OneSignal server.
     */
    public class PushNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

        public PushNotificationReceivedHandler () {
            super();
        }

        @Override
        public void notificationReceived (OSNotification notification) {
            Log.v(TAG, notification.payload.notificationID);
        }

    }

    /**
     * Callback called when a notification is open.
     */
    public class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        public PushNotificationOpenedHandler () {
            super();
        }

        @Override
        public void notificationOpened (final OSNotificationOpenResult result) {
            // The work is posted to the UI thread because it calls into the web view.
            Runnable job = new Runnable() {
                @Override
                public void run() {
                    OSNotificationPayload payload = result.notification.payload;
                    String javascriptCall;

                    if (payload.additionalData != null && payload.additionalData.length() > 0) {
                        // Stored so the page can fetch it with checkLastNotification after
                        // receiving the event below.
                        lastNotification = payload.additionalData;

                        String actionID = result.action.actionID;

                        // A missing action ID is sent as an empty string so the event data always
                        // carries one.
                        if (actionID == null) {
                            actionID = "";
                        }

                        // Values are quoted as JS string literals
                        javascriptCall =
                            "$(window.document).trigger('native:checknotification', {" +
                                "isAppActive: false, " +
                                "actionID: " + JSONObject.quote(actionID) +
                            "});";
                    }
                    else {
                        // Without extra data only the title is shown, through the page's
                        // Utils.alert; JSONObject.quote wraps it as a JavaScript string, e.g. a
                        // "b" becomes "a \"b\"".
                        javascriptCall =
                            "Utils.alert(" + JSONObject.quote(payload.title) + ");";
                    }

                    webView.sendJavascript(javascriptCall);
                }
            };

            cordovaActivity.runOnUiThread(job);
        }

    }

}
