package app.data;

import android.widget.CheckBox;
import android.widget.TextView;

// Holder for repeat day list view row widgets
public final class RepeatRowHolder {
    /**
     * Tag of this checkbox holds the RepeatDay currently bound to the row.
     */
    public CheckBox checkBox;
    public TextView textView;
}
