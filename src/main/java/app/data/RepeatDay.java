package app.data;

// One entry of the repeat day list
public final class RepeatDay {
    public final String label;
    public final int timerId;
    public boolean checked;

    /**
     * New days always start unchecked; callers set checked afterwards.
     */
    public RepeatDay(int timerId, String label) {
        this.label = label;
        this.timerId = timerId;
        this.checked = false;
    }
}
