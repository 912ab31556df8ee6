/*
 * Checks the repeat-day preference's bit mask. The test ticks the rows for Monday and Wednesday in
 * the list adapter and closes the dialog with OK. It then reads the value passed to the change
 * listener.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.data.RepeatDay;

@RunWith(RobolectricTestRunner.class)
public class TimerRepeatDialogPrefTest {
    @Test
    public void tickingMondayAndWednesdayReportsMaskTen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimerRepeatDialogPref pref = new TimerRepeatDialogPref(activity, null);
        Object[] reported = new Object[1];
        pref.setOnPreferenceChangeListener((p, value) -> {
            reported[0] = value;
            return true;
        });
        // The rows are taken from the adapter, not from a shown dialog, so the test finds each row
        // by its RepeatDay entry.
        ListAdapter adapter = ((ListView) pref.onCreateDialogView()).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            int day = ((RepeatDay) adapter.getItem(i)).day;
            View row = adapter.getView(i, null, null);
            if (day == Calendar.MONDAY || day == Calendar.WEDNESDAY)
                ((CheckBox) row.findViewById(R.id.timer_repeat_row_cb)).setChecked(true);
        }
        pref.onDialogClosed(true);
        // Each day sets bit day minus one: Monday (2) gives 1<<1 = 2, Wednesday (4) gives 1<<3 =
        // 8, and 2 + 8 = 10.
        assertEquals((byte) 10, reported[0]);
    }
}
