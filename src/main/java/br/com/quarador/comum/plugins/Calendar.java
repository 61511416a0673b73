/*
 * Cordova plugin that opens the device calendar's event editor, prefilled from a JavaScript
 * options object. execute stores the callback and dispatches to createEventInteractively, which
 * builds an ACTION_EDIT intent and starts it for a result. onActivityResult then answers success
 * for that request code. The callback field keeps only the latest call, so a second call made
 * before the editor returns replaces the first.
 */
package br.com.quarador.comum.plugins;

import static android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME;
import static android.provider.CalendarContract.EXTRA_EVENT_END_TIME;

import android.content.Intent;
import android.provider.CalendarContract.Events;

import br.com.quarador.comum.utils.DateUtilities;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Calendar extends CordovaPlugin {
	
	public static final int REQUEST_CREATE_EVENT_INTERACTIVELY = 0;

	private CallbackContext callback;
	
	private String CREATE_EVENT_INTERACTIVELY = "createEventInteractively";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		this.callback = callbackContext;
		// The callback is stored even for unknown actions, which then return false.
		return CREATE_EVENT_INTERACTIVELY.equals(action) ? createEventInteractively(args) : false;
	}

	private boolean createEventInteractively(JSONArray args) throws JSONException {
		// args[0] must hold an object with a nested "options" object; getJSONObject throws
		// JSONException when either one is missing.
		JSONObject options = args.getJSONObject(0);
		JSONObject calOptions = options.getJSONObject("options");

		Date endTime;
		// optLong gives 0 when endTime is absent, so a missing or non-positive end falls back to
		// DateUtilities.adicionarHoras applied to startTime with 1.
		if (options.optLong("endTime") > 0) {
		    endTime = new Date(options.optLong("endTime"));
		} else {
		    endTime = DateUtilities.adicionarHoras(new Date(options.optLong("startTime")), 1);
		}

		// startTime is also read with optLong, so a missing value is passed as 0.
		Intent calIntent = new Intent(Intent.ACTION_EDIT)
		    .setType("vnd.android.cursor.item/event")
		    .putExtra(Events.TITLE, options.optString("title"))
		    .putExtra(EXTRA_EVENT_BEGIN_TIME, options.optLong("startTime"))
		    .putExtra(EXTRA_EVENT_END_TIME, endTime.getTime())
		    .putExtra("hasAlarm", 1)
		    .putExtra(Events.CALENDAR_ID, calOptions.isNull("calendarId") ? 1 : calOptions.getInt("calendarId"));

		if (!options.isNull("location")) {
			calIntent.putExtra(Events.EVENT_LOCATION, options.optString("location"));
		}
		
		String description = null;
		if (!options.isNull("notes")) {
		    description = options.optString("notes");
		}
		
		if (!calOptions.isNull("url")) {
		    // The URL is appended to the notes after a space, or used alone. For example, notes
		    // "A" and url "B" give "A B". With neither present, the description extra is null.
		    description = (description == null ? "" : description + " ") + calOptions.optString("url");
		}
		
		calIntent.putExtra(Events.DESCRIPTION, description);
		
		cordova.startActivityForResult(this, calIntent, REQUEST_CREATE_EVENT_INTERACTIVELY);
		return true;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so closing the editor without saving also reports success.
        if (requestCode == REQUEST_CREATE_EVENT_INTERACTIVELY) {
            callback.success();
        }
    }
}
