/*
 * Cordova plugin that shows a native date picker and returns the chosen date to JavaScript as
 * dd/MM/yyyy text. execute stores the incoming date string, a copy to restore on cancel and the
 * callback; show then parses the date and opens the dialog on the UI thread. Choosing a date
 * rewrites dateString in onDateSet, and cancelling restores the copy in onCancel. onDismiss runs
 * last in both cases and sends dateString every time, so a cancelled picker returns the original
 * input.
 */
package br.com.quarador.comum.plugins;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import br.com.quarador.comum.utils.DateUtilities;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DatePicker extends CordovaPlugin
		implements DialogInterface.OnDismissListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

	private CallbackContext callbackContext;

	private String dateString;
	private String previousDateString;
	private boolean isCancelling;
	private DatePickerDialog datePickerDialog;
	private String SHOW = "show";
	private String DATE_PICKER_FORMAT = "dd/MM/yyyy";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isValidAction = false;

		if (SHOW.equals(action)) {
			this.isCancelling = false;
			this.dateString = args.getString(0);
			this.previousDateString = dateString;
			this.callbackContext = callbackContext;
			show();
			isValidAction = true;
		}

		return isValidAction;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void show() {
		final Context currentCtx = cordova.getActivity();

		// When dateFromString yields null, the picker opens on the current date.
		Date date = DateUtilities.dateFromString(dateString, DATE_PICKER_FORMAT);

		if (date == null) {
			date = new Date();
		}

		final java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);

		Runnable runnable = new Runnable() {
			public void run() {
				datePickerDialog = new DatePickerDialog(
						currentCtx,
						DatePicker.this,
						calendar.get(java.util.Calendar.YEAR),
						calendar.get(java.util.Calendar.MONTH),
						calendar.get(java.util.Calendar.DAY_OF_MONTH));

				// HONEYCOMB
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					java.util.Calendar minCal = java.util.Calendar.getInstance();
					// Calendar months are 0-based, so this sets 1 January 1888 as the earliest
					// date the picker allows.
					minCal.set(1888, 0, 1, 0, 0, 0);
					datePickerDialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
				}
				// END_HONEYCOMB

				datePickerDialog.setOnDismissListener(DatePicker.this);
				datePickerDialog.setOnCancelListener(DatePicker.this);

				datePickerDialog.show();
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
	}

	@Override
	public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		DecimalFormat df = new DecimalFormat("00");
		// monthOfYear is 0-based. For example, day 5, monthOfYear 2 and year Y give "05/03/Y".
		this.dateString = df.format(dayOfMonth) + "/" + df.format(monthOfYear + 1) + "/" + year;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		if (isCancelling == false) {

			// Lint null pointer, this will never be null
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				android.widget.DatePicker dialogDatePicker = datePickerDialog.getDatePicker();
				// A value typed into the picker's fields may not be committed while it still has
				// focus; clearing focus commits it, and the current values are then passed through
				// onDateSet again.
				if (dialogDatePicker.hasFocus()) {
					dialogDatePicker.clearFocus();
					onDateSet(dialogDatePicker, dialogDatePicker.getYear(), dialogDatePicker.getMonth(), dialogDatePicker.getDayOfMonth());
				}
			}
		}

		callbackContext.success(dateString);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dateString = previousDateString;
		// Android calls the cancel listener before the dismiss listener, so this flag makes the
		// following onDismiss skip reading the picker and send the restored value.
		isCancelling = true;
	}
}
