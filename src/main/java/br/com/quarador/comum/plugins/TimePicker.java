/*
 * Shows a 24-hour time picker dialog and reports the chosen time as an "HH:mm" string. execute
 * saves the incoming time string and the callback. show parses that string into the dialog's
 * starting hour and minute and opens the dialog on the UI thread. TimeSetListener overwrites the
 * saved string with the user's pick, and DismissListener returns whatever string is saved when the
 * dialog closes.
 */
package br.com.quarador.comum.plugins;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import br.com.quarador.comum.utils.DateUtilities;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class TimePicker extends CordovaPlugin {

    /**
     * timeString holds the input value until a time is set, and the picked value after that.
     */
    private String
        SHOW = "show",
        timeString,
        TIME_PICKER_FORMAT = "HH:mm";

    private CallbackContext callbackContext;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        if (SHOW.equals(action)) {
            this.timeString = args.getString(0);
            this.callbackContext = callbackContext;

            show();
            result = true;
        }

        return result;
    }

    public synchronized void show (){
        final Context currentCtx = cordova.getActivity();
        // A string that does not parse as HH:mm gives null here, and the dialog then starts at the
        // current time.
        Date time = DateUtilities.dateFromString(this.timeString, TIME_PICKER_FORMAT);

        if (time == null) {
            time = new Date();
        }

        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);

        // Captured so the listeners can write back into this plugin instance's fields.
        final TimePicker picker = this;

        Runnable runnable = new Runnable() {
            public void run() {
                TimeSetListener timeSetListener = new TimeSetListener(picker);
                TimePickerDialog timeDialog;

                timeDialog = new TimePickerDialog(
                    currentCtx,
                    timeSetListener,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true // 24-hour view
                );

                DismissListener dismissListener = new DismissListener(picker);
                timeDialog.setOnDismissListener(dismissListener); // reports the time when the dialog closes

                timeDialog.show();
            }
        };

        // Creating and showing the dialog is posted to the UI thread, where Android views must be
        // handled.
        this.cordova.getActivity().runOnUiThread(runnable);
    }

    private final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

        /**
         * Held so the picked time can be written into the plugin's timeString.
         */
        private final TimePicker timePickerPlugin;

        private TimeSetListener (TimePicker timePickerPlugin) {
            this.timePickerPlugin = timePickerPlugin;
        }

        @Override
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
            // The "00" pattern pads to two digits, so hour 9 and minute 5 become "09:05", the same
            // form that show parses.
            final DecimalFormat format = new DecimalFormat("00");

            timePickerPlugin.timeString = format.format(hourOfDay) + ":" + format.format(minute);
        }

    }

    private final class DismissListener implements DialogInterface.OnDismissListener {

        /**
         * Held so the dismiss handler can reach the plugin's saved callback and time string.
         */
        private final TimePicker timePickerPlugin;

        private DismissListener (TimePicker timePickerPlugin) {
            this.timePickerPlugin = timePickerPlugin;
        }

        // Dialog was dismissed. This happens after the listener.
        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Only "success" is reported; when the user cancels,
            // the time string passed in is returned unchanged.
            timePickerPlugin.callbackContext.success(timePickerPlugin.timeString);
        }

    }

}
