/*
 * Copies a checkbox's checked state into the RepeatDay tagged on that checkbox. The tag is read at
 * event time, so a reused row updates whichever day it shows now.
 */
package app.data;

import android.widget.CompoundButton;

public final class RepeatCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final RepeatRowHolder holder;

    public RepeatCheckListener(RepeatRowHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RepeatDay day = (RepeatDay) holder.checkBox.getTag();
        day.checked = isChecked;
    }
}
