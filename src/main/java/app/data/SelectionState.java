package app.data;

import java.util.ArrayList;

// One stored home-screen widget: its id, its device and what it shows
public final class SelectionState {
    public final ArrayList<Integer> controlIds = new ArrayList<>();
    /**
     * -1 means not set.
     */
    public int widgetId = -1;
    public int deviceId = -1;
    public int fleetId = -1;
}
