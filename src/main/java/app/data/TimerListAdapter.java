/*
 * Builds one row per TimerData, showing the alarm time, the duration or a departure label, the
 * repeat weekdays and the location. Each row has a checkbox that marks the timer. Checking it
 * stores the flag in the database and resends all timers to the device, and clicking the row text
 * clicks the checkbox. Missing location names are looked up by ReverseGeocodeTask, whose
 * onAddressFound callback saves the name and redraws the list.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import emb.remuc.R;
import emb.remuc.TimerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

// Adapter class for doing timer list layout
public final class TimerListAdapter extends ArrayAdapter<TimerData>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, LocationCallback {
    public final ArrayList<TimerData> timers;
    public final TimerView timerView;
    public final TimerView hostContext;

    public TimerListAdapter(TimerView timerView, TimerView context, ArrayList<TimerData> timers) {
        super(context, R.layout.timer_item_row, timers);
        this.timerView = timerView;
        this.timers = timers;
        hostContext = context;
    }

    @Override
    public void onAddressFound(int index, String address) {
        // -1 is what a lookup started without a position reports, so there is no row to update.
        if (index == -1)
            return;

        TimerData t = timers.get(index);

        t.locationName = address;

        // Saving the name makes later draws show it instead of starting another lookup.
        timerView.database.updateTimer(t.key, t);
        timerView.adapter.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new row; convertView is not reused.
        View v = vi.inflate(R.layout.timer_item_row, null);
        TimerData t = timers.get(position);

        if (t != null) {
            CheckBox chbox = v.findViewById(R.id.timer_item_checkbox);
            chbox.setChecked(t.checked);
            // The position tag lets the one shared listener find which timer changed.
            chbox.setTag(position); // Store position
            chbox.setOnCheckedChangeListener(this);

            // Make clicking on text checks the checkbox
            LinearLayout layout = v.findViewById(R.id.timer_click_layout);
            // The text layout keeps its checkbox as a tag so onClick can forward the click.
            layout.setTag(chbox);
            layout.setOnClickListener(this);

            Calendar calendar = Calendar.getInstance();
            TextView tv = v.findViewById(R.id.timer_item_time);
            tv.setText(timerView.timeFormat.format(t.alarmTime));

            tv = v.findViewById(R.id.timer_item_duration);
            if (t.departureMode == 0) {
                // Only the hour and minute of the duration are shown.
                calendar.setTime(t.duration);
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                // Hours appear only when non-zero: 1 h 5 min shows "(1h 5min)" and 45 min shows
                // "(45min)".
                if (calendar.get(Calendar.HOUR_OF_DAY) > 0) {
                    sb.append(calendar.get(Calendar.HOUR_OF_DAY)).append("h ");
                }
                sb.append(calendar.get(Calendar.MINUTE)).append("min)");
                tv.setText(sb.toString());
            } else {
                String str = "(" + timerView.getResources().getString(R.string.departure_time) + ")";
                tv.setText(str);
            }

            tv = v.findViewById(R.id.timer_item_repeat);

            int repeatType = t.repeatDays;
            boolean repeat;
            String str2 = "";
            // Walks seven days starting at the locale's first weekday. Bit (DAY_OF_WEEK - 1) of
            // repeatDays marks each day, so bit 0 is Sunday and bit 1 is Monday. For example, 0x22
            // (bits 1 and 5) lists the short names of Monday and Friday.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            DateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());
            for (int j = 0; j < 7; j++) {
                repeat = (repeatType >> (calendar.get(Calendar.DAY_OF_WEEK) - 1) & 0x01) == 1;
                if (repeat) {
                    str2 += df.format(calendar.getTime()) + ", ";
                }
                calendar.roll(Calendar.DAY_OF_WEEK, 1);
            }
            // Drops the trailing ", " once at least one day has been added.
            if (str2.length() > 3)
                str2 = str2.substring(0, str2.length() - 2);

            // With no bits set, the once-only text replaces the empty day list.
            if (repeatType == 0)
                str2 = timerView.getResources().getString(R.string.addTimerPage_OnlyOnce);
            tv.setText(str2);

            tv = v.findViewById(R.id.timer_item_location);

            // Raw coordinates are shown until a name exists. While the name is missing, each draw
            // of the row starts a lookup for this position.
            if (t.getLatitude() != null && t.getLongitude() != null) {
                str2 = t.getLatitude().toString() + ", " +
                        t.getLongitude().toString();
                if (t.locationName != null) {
                    str2 = t.locationName;
                } else {
                    new ReverseGeocodeTask(hostContext, this)
                            .execute(t.getLatitude(), t.getLongitude(), position);
                }

                tv.setText(str2);
            }
        }

        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A negative position tag is ignored.
        int index = (Integer) buttonView.getTag();
        if (index < 0) return;
        timers.get(index).checked = isChecked;
        RemuDatabase rdb = timerView.database;
        if (rdb != null) {
            rdb.updateTimer(timers.get(index).key, timers.get(index));
        }
        // Update changes to controller
        try {
            // A JSON error while sending is ignored; by then the database already holds the
            // change.
            timerView.sendTimersToDevice();
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        // performClick toggles the checkbox, which then runs onCheckedChanged.
        CheckBox chbox = (CheckBox) v.getTag();
        chbox.performClick();
    }
}
