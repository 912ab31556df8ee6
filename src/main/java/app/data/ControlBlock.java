package app.data;

import java.util.ArrayList;

// One state of a control's state machine, stored in the State and Action tables
public final class ControlBlock {
    public int id;
    /**
     * 0 off, 1 on, 2 the end state of a toggle cycle; also the key of the control's icon.
     */
    public int state;
    public int prevStateId = -1;
    public int nextStateId = -1;
    public ControlBlock prevState;
    public ControlBlock nextState;
    /**
     * Command sent on leaving this state.
     */
    public TimerMessage firstAction;
    /**
     * Command sent on entering this state.
     */
    public TimerMessage lastAction;
    /**
     * Status texts that select this state.
     */
    public final ArrayList<TimerMessage> actions = new ArrayList<>();

    public void addAction(TimerMessage action) {
        actions.add(action);
    }
}
