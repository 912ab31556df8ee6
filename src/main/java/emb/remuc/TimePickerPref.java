/*
 * A 24-hour time preference. hour and minute hold the value and are loaded into the picker when
 * the dialog is created and shown. On OK they are read back and passed to the change listener as
 * "hour:minute" without zero padding, so 9:05 becomes "9:5". When allowZeroTime is false,
 * onTimeChanged disables OK while 00:00 is selected.
 */
package emb.remuc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPref extends DialogPreference implements TimePicker.OnTimeChangedListener {
	public TimePicker timePicker = null;
	public int hour = 0, minute = 0;
	public boolean allowZeroTime = true;

	public TimePickerPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		// Blocking descendant focus keeps the picker's hour and minute fields from taking focus.
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		timePicker.setOnTimeChangedListener(this);
		return (timePicker);
	}

	@Override
	public final void onDialogClosed(boolean ok) {
		timePicker.clearFocus();
		if (ok) {
			hour = timePicker.getCurrentHour();
			minute = timePicker.getCurrentMinute();
			callChangeListener(hour + ":" + minute);
		}
		super.onDialogClosed(ok);
	}

	@Override
	public final void onTimeChanged(TimePicker view, int hour, int min) {
		if (!allowZeroTime) {
			boolean enabled = true;
			if (hour == 0 && min == 0) {
				enabled = false;
			}
			AlertDialog d = (AlertDialog) getDialog();
			d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
		}
	}

	@Override
	public final void showDialog(Bundle state) {
		super.showDialog(state);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
	}
}
