package app.data;

// One message of a control block entry
public final class TimerMessage {
    /**
     * Message text matched case-insensitively as a substring of incoming commands.
     */
    public String text;
    public int suppressPrimary;
    public int id;
}
