/*
 * Binds RepeatDay entries to rows that each show a label and a checkbox. Rows are inflated once
 * and then reused through a RepeatRowHolder kept as the row view's tag. Each checkbox carries the
 * RepeatDay of the position it currently shows as its own tag, so RepeatCheckListener writes a
 * checked change back to that entry.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import emb.remuc.R;

import java.util.ArrayList;
import java.util.List;

// Adapter for repeat day list
public final class RepeatAdapter extends ArrayAdapter<RepeatDay> {
    public ArrayList<RepeatDay> items;
    public Context context;

    public RepeatAdapter(Context context, int textViewResourceId, List<RepeatDay> days) {
        super(context, textViewResourceId, days);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        RepeatRowHolder holder;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.timer_repeat_row, null);
            holder = new RepeatRowHolder();
            holder.textView = v.findViewById(R.id.timer_repeat_row_text);
            holder.checkBox = v.findViewById(R.id.timer_repeat_row_cb);
            holder.checkBox.setOnCheckedChangeListener(new RepeatCheckListener(holder));
            // The new checkbox is tagged with its day before any check state is applied.
            holder.checkBox.setTag(items.get(position));
            v.setTag(holder);
        } else {
            holder = (RepeatRowHolder) v.getTag();
            // A reused row must be retagged on every bind. Otherwise its checkbox would still
            // point at the day it showed before. The tag is set before setChecked so that if that
            // call fires the listener, the write lands on the day being shown.
            holder.checkBox.setTag(items.get(position));
        }

        RepeatDay day = items.get(position);

        TextView tv = holder.textView;
        tv.setText(day.label);
        // Rows display items, not the list passed to the superclass constructor.
        holder.checkBox.setChecked(day.checked);

        return v;
    }
}
