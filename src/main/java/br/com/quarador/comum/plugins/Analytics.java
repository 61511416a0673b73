/*
 * Cordova plugin that passes JavaScript calls on to Google Analytics. startTrackerWithAccountID
 * must come first: it creates the tracker in a static field shared by every instance, and sendView
 * and sendEvent use that tracker. Any other action returns false, which Cordova reports as an
 * invalid action.
 */
package br.com.quarador.comum.plugins;

import br.com.quarador.comum.singletons.AppModel;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Analytics extends CordovaPlugin {

	private static GoogleAnalytics analytics;
	private static Tracker tracker;
	
	private String START_TRACKER_WITH_ACCOUNT_ID = "startTrackerWithAccountID";
	private String SEND_VIEW = "sendView";
	private String SEND_EVENT = "sendEvent";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean resultado = true;
		
		if (START_TRACKER_WITH_ACCOUNT_ID.equals(action)) {
			analytics = GoogleAnalytics.getInstance(AppModel.getInstance().getContext());
			tracker = analytics.newTracker(args.getString(0));
			callbackContext.success();
		} else if (SEND_VIEW.equals(action)) {
			// Relies on the tracker created by startTrackerWithAccountID; until that call tracker
			// is null.
			tracker.setScreenName(args.getString(0));
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			callbackContext.success();
		} else if (SEND_EVENT.equals(action)) {
			// The arguments are positional: category, action, label and a numeric value. getLong
			// throws JSONException when the fourth is missing or not numeric, and execute passes
			// that on to Cordova.
			tracker.send(new HitBuilders.EventBuilder()
		    .setCategory(args.getString(0))
		    .setAction(args.getString(1))
		    .setLabel(args.getString(2))
		    .setValue(args.getLong(3))
		    .build());
			callbackContext.success();
		} else {
			resultado = false;
		}
		
		return resultado;
	}
}
