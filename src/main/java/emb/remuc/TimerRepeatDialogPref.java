/*
 * A weekday repeat preference. The constructor builds seven RepeatDay entries labelled with short
 * day names, one per weekday, starting at the locale's first day of the week. The dialog lists
 * them through RepeatAdapter, and on OK the checked entries become a byte mask passed to the
 * change listener.
 */
package emb.remuc;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.data.RepeatAdapter;
import app.data.RepeatDay;

public class TimerRepeatDialogPref extends DialogPreference {
	public final ArrayList dayItems;

	public TimerRepeatDialogPref(Context context, AttributeSet attrs) {
		super(context, attrs);

		final Calendar cal = Calendar.getInstance();
		final Locale locale = Locale.getDefault();
		DateFormat sdf = new SimpleDateFormat("EEE", locale);

		// roll moves the day within the same week and wraps around, so seven steps from the first
		// day visit each weekday once.
		cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		Date date = cal.getTime();

		dayItems = new ArrayList();
		for (int i = 0; i < 7; i++) {
			String day = sdf.format(date);
			int id = cal.get(Calendar.DAY_OF_WEEK);
			dayItems.add(new RepeatDay(id, day));
			cal.roll(Calendar.DAY_OF_WEEK, 1);
			date = cal.getTime();
		}
	}

	@Override
	public final View onCreateDialogView() {
		ListView list = new ListView(getContext());
		Context context = getContext();
		RepeatAdapter adapter = new RepeatAdapter(context, R.layout.timer_repeat_row, dayItems);
		adapter.context = context;
		adapter.items = dayItems;
		list.setAdapter(adapter);
		return list;
	}

	@Override
	public final void onDialogClosed(boolean ok) {
		super.onDialogClosed(ok);
		if (ok) {
			// One bit per checked day, bit index is the day of week minus one
			byte mask = 0;
			for (int i = 0; i < dayItems.size(); i++) {
				if (((RepeatDay) dayItems.get(i)).checked) {
					// Calendar.MONDAY is 2 and WEDNESDAY is 4, so checking those two sets bits 1
					// and 3 and gives a mask of 10. SATURDAY is 7 and sets bit 6, so the mask fits
					// in a byte.
					mask |= (1 << ((RepeatDay) dayItems.get(i)).day - 1);
				}
			}
			callChangeListener(mask);
		}
	}
}
