/*
 * Lets the web layer check whether mail can be sent and open a prefilled compose screen.
 * canSendMail needs two things: an app that handles a mailto SENDTO intent and, when the account
 * list can be read, an account whose type looks like mail. open turns a JSON options object into a
 * draft intent through getDraftWithProperties and its recipient and attachment helpers. It then
 * wraps the draft in a chooser and starts it. The callback kept from that call is completed in
 * onActivityResult once the chooser returns.
 */
package br.com.quarador.comum.plugins;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailComposer extends CordovaPlugin {

    protected static final String TAG = EmailComposer.class.getSimpleName();

    private static final String MAILTO_SCHEME = "mailto:";

    private String
        CAN_SEND_MAIL = "canSendMail",
        OPEN = "open";

    private CallbackContext callbackContext;

    /**
     * Returns true for the two known actions so Cordova treats them as handled; any other action
     * returns false, which Cordova reports to the caller as not handled.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean result = true;

        if (CAN_SEND_MAIL.equals(action)) {
            canSendMail(callbackContext);
        }
        else if (OPEN.equals(action)) {
            // Kept in a field because the open call only finishes later, in onActivityResult.
            this.callbackContext = callbackContext;

            try {
                open(args);
            }
            catch (JSONException e) {
                // Reached when args has no object at index 0 or a present key holds the wrong
                // type, e.g. "to" given as a string instead of an array.
                this.callbackContext.error("Invalid params!");
            }
        }
        else {
            result = false;
        }

        return result;
    }

    public void canSendMail (CallbackContext callbackContext) {
        Context currentCtx = cordova.getActivity();

        boolean canSendMail =
            isAppInstalled(currentCtx) &&
            isEmailAccountConfigured(currentCtx);

        // Sends 1 or 0 rather than a boolean, so the JavaScript side receives a number.
        callbackContext.success(canSendMail ? 1 : 0);
    }

    private boolean isAppInstalled (Context ctx) {
        Intent intent = getEmailIntent();
        PackageManager pm = ctx.getPackageManager();

        // Counts the activities that can handle the bare mailto SENDTO intent; zero means no mail
        // app is installed.
        int apps = pm.queryIntentActivities(intent, 0).size();

        return apps > 0;
    }

    private static Intent getEmailIntent () {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO_SCHEME));

        // NEW_TASK allows the intent to be started from a non-activity context; the same intent is
        // also the base for every draft.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Checks if an email account is configured.
     * If the accounts cannot be read, an account is assumed to exist.
     */
    private boolean isEmailAccountConfigured (Context ctx) {
        // Starting at true means the catch path still reports an account, so a missing permission
        // does not block sending.
        boolean hasAccount = true;
        AccountManager accountManager = AccountManager.get(ctx);

        // Reading the accounts requires the GET_ACCOUNTS permission.
        try {
            for (Account account : accountManager.getAccounts()) {
                // Matches types ending in "mail", e.g. "org.example.mail", or the Google account
                // type; the first match returns at once.
                if (account.type.endsWith("mail") || account.type.equals("com.google")) {
                    return hasAccount = true;
                }
            }

            // Only reached when the loop found no match, including when there are no accounts at
            // all.
            hasAccount = false;
        }
        catch (Exception e) {
            Log.e(TAG, "Missing GET_ACCOUNTS permission.");
        }

        return hasAccount;
    }

    private void open (JSONArray args) throws JSONException {
        JSONObject props = args.getJSONObject(0);

        Intent draft = getDraftWithProperties(props);

        // optString falls back to "Open with" when the key is absent.
        String header = props.optString("chooserHeader",  "Open with");
        final Intent chooser = Intent.createChooser(draft, header);

        // The chooser is launched from Cordova's thread pool rather than the calling thread;
        // passing this plugin to startActivityForResult routes the result to onActivityResult.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                cordova.startActivityForResult(EmailComposer.this, chooser, 0);
            }
        });
    }

    /**
     * Creates an email draft from a JSON object.
     */
    public Intent getDraftWithProperties (JSONObject params) throws JSONException {
        Intent mail = getEmailIntent();

        if (params.has("subject")) {
            mail.putExtra(Intent.EXTRA_SUBJECT, params.getString("subject"));
        }

        if (params.has("body")) {
            String body = params.getString("body");
            // optBoolean gives false when "isHtml" is missing, so the body stays plain text unless
            // flagged; when it is set, Html.fromHtml turns the markup into styled text.
            mail.putExtra(Intent.EXTRA_TEXT,
                    params.optBoolean("isHtml") ? Html.fromHtml(body) : body);
        }

        if (params.has("to")) {
            setRecipients(params.getJSONArray("to"), Intent.EXTRA_EMAIL, mail);
        }

        if (params.has("cc")) {
            setRecipients(params.getJSONArray("cc"), Intent.EXTRA_CC, mail);
        }

        if (params.has("bcc")) {
            setRecipients(params.getJSONArray("bcc"), Intent.EXTRA_BCC, mail);
        }

        if (params.has("attachments")) {
            setAttachments(params.getJSONArray("attachments"), mail);
        }

        return mail;
    }

    /**
     * Applies the recipients to an email draft.
     */
    private void setRecipients (JSONArray recipients, String type, Intent draft)
            throws JSONException {

        // Each element is read with getString, so non-string entries are converted to their string
        // form; an empty array yields an empty address list.
        String[] receivers = new String[recipients.length()];

        for (int i = 0; i < recipients.length(); i++) {
            receivers[i] = recipients.getString(i);
        }

        draft.putExtra(type, receivers);
    }

    /**
     * Applies the attachments to an email draft.
     */
    private void setAttachments(JSONArray attachments, Intent draft)
            throws JSONException {

        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            Uri uri = getUriForAbsolutePath(attachment.getString("path"));
            uris.add(uri);
        }

        // With no attachments the draft keeps its SENDTO mailto form; with one or more it becomes
        // SEND_MULTIPLE with the message/rfc822 type, so apps that accept a list in EXTRA_STREAM
        // can take it.
        if (!uris.isEmpty()) {
            draft
                    .setAction(Intent.ACTION_SEND_MULTIPLE)
                    .setType("message/rfc822")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
    }

    /**
     * Converts an absolute path to a file system URL.
     */
    private Uri getUriForAbsolutePath (String path) {
        path = path.replaceFirst("file://", "");

        File file = new File(path);

        // A missing file is only logged; its URI is still returned and added to the draft.
        if (!file.exists()) {
            Log.e(TAG, "File not found: " + file.getAbsolutePath());
        }

        return Uri.fromFile(file);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // Success is sent whatever the result code, so the caller learns only that the chooser
        // closed, not whether a mail was sent; the null check covers a result arriving before any
        // open call.
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

}
