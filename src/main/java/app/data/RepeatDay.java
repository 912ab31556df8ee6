package app.data;

// One entry of the repeat day list
public final class RepeatDay {
    public final String label;
    public final int day;
    public boolean checked;

    /**
     * New days always start unchecked; callers set checked afterwards.
     */
    public RepeatDay(int day, String label) {
        this.label = label;
        this.day = day;
        this.checked = false;
    }
}
