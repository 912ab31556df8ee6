package app.data;

import java.util.ArrayList;

// Holds information on the current selection
public final class SelectionState {
    public final ArrayList<Integer> entries = new ArrayList();
    /**
     * -1 means nothing selected.
     */
    public int primaryIndex = -1;
    public int secondaryIndex = -1;
    public int lastIndex = -1;
}
