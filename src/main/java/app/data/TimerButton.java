/*
 * Models one on-screen device control as a state machine over a list of ControlBlock entries.
 * Clicks and incoming message text select a new current entry, which sets the icon from iconMap
 * and may queue refresh texts or a LINE command to the device. A buttonType of 0 acts as a push
 * button; any other value acts as a toggle switch, and the public constructor fills iconMap to
 * match. A TimerHandler on the main looper delivers delayed timeout messages back to
 * scheduleTimeout. Icon changes are pushed to the app's device store and, for listed devices, to
 * the home-screen widget.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.View;

import emb.remuc.R;
import emb.remuc.RemucApp;
import emb.remuc.WidgetJobIntentService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

// Switch or push button of a device control
public final class TimerButton implements View.OnClickListener {
    public final TimerHandler handler;
    public final DeviceModel device;
    public final ArrayList<ControlBlock> entries;
    /**
     * 0 selects push-button handling in handleCommand and onClick; every other value is treated as
     * a toggle.
     */
    public int buttonType;
    public int image;
    /**
     * Maps an entry state (0, 1 or 2) to the drawable to show. The constructor fills it, and
     * setOutputName can replace the state-0 icon.
     */
    public final SparseIntArray iconMap;
    public final Vibrator vibrator;
    public int controlId = 0;
    public String name = "";
    /**
     * In mode 1, selectEntry sets only the active icon, and toggle message matching is switched
     * off; both apply only in mode 0.
     */
    public int mode = 0;
    public String timestamp = "";
    public String outputName = "";
    public String outputText = "";
    public final Context appContext;
    public int iconRes = 0;
    public ControlBlock currentEntry = null;
    /**
     * Appended to the first action's text in updateEntry; cleared whenever an entry of state 1 is
     * selected.
     */
    public int extraMinutes = 0;
    /**
     * -1 until set. In mode 1 it is compared with the selected entry's state to decide whether the
     * active icon is shown.
     */
    public int activeState = -1;
    public int remainingMinutes = 0;
    public long targetTime = 0;
    /**
     * Epoch millis of a pending timeout, or 0 when none. While it is non-zero, matching toggle
     * messages do not change the entry.
     */
    public long delayedUntil = 0;
    /**
     * When 1, a push-button click treats the current icon as grey when deciding whether to act.
     */
    public int toggleState = 0;

    public TimerButton(DeviceModel device, Context context, int image, int what) {
        this(device, context, image);
        buttonType = what;

        // Any value other than 1 gets push-button icons (grey for state 0, red for states 1 and
        // 2). A value of 1 gets grey, green and yellow.
        switch (what) {
            default:
                // Push button
                iconMap.put(0, R.drawable.grey);
                iconMap.put(1, R.drawable.red);
                iconMap.put(2, R.drawable.red);
                iconRes = R.drawable.grey;
                break;

            case 1:
                // Toggle switch
                iconMap.put(0, R.drawable.grey);
                iconMap.put(1, R.drawable.green);
                iconMap.put(2, R.drawable.yellow);
                iconRes = R.drawable.grey;
                break;
        }
    }

    /**
     * The handler runs on the main looper and points back at this button, so its messages reach
     * handleCommand and scheduleTimeout.
     */
    private TimerButton(DeviceModel device, Context context, int image) {
        this.image = image;
        appContext = context;
        this.device = device;
        TimerHandler timerHandler = new TimerHandler(Looper.getMainLooper());
        timerHandler.owner = this;
        handler = timerHandler;
        entries = new ArrayList<>();
        iconMap = new SparseIntArray();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The first entry added becomes the current one; later entries only extend the list.
     */
    public void addEntry(ControlBlock entry) {
        if (entries.size() == 0)
            currentEntry = entry;
        entries.add(entry);
    }

    /**
     * Moves to entry, sending the current entry's first action text before the switch and the new
     * entry's last action text after it, each only when pending is true. A first action with
     * non-zero suppressPrimary, or a last action with non-zero id, sends nothing. For example,
     * first text "ON" with extraMinutes 15 sends "ON 15".
     */
    public void updateEntry(ControlBlock entry, boolean pending) {
        if (entry == null)
            return;
        String text = "";

        if (currentEntry.firstAction != null) {
            text = currentEntry.firstAction.text;
            if (currentEntry.firstAction.suppressPrimary != 0) {
                text = "";
            }
        }
        if (!text.equals("")) {
            if (extraMinutes > 0) {
                text += " " + extraMinutes;
            }
            if (pending) {
                device.requestRefresh(controlId, text);
            }
        }
        // The switch sits between the two sends so that the second text comes from the newly
        // selected entry.
        selectEntry(entry, true);

        text = "";
        if (currentEntry.lastAction != null) {
            text = currentEntry.lastAction.text;
            if (currentEntry.lastAction.id != 0)
                text = "";
        }
        if (!text.equals("") && pending) {
            device.requestRefresh(controlId, text);
        }

        if (currentEntry.id > 0) {
        }

    }

    // Changes entry status e.g. based on incoming message.
    // Implements the state machine logic for
    // timer buttons (both push and toggle infinite timer, toggle with timeout)
    public void handleCommand(String text) {
        String cmdLC;
        switch (buttonType) {

            case 0:
                    // A push click acts only if the icon differs from the state-0 icon. It then
                    // vibrates, shows the state-0 icon, moves to prevState and sends the part of
                    // the first action's text before its colon. For example, "R1:PULSE" is sent as
                    // "LINE:R1".
                    if (text.equals("click")) {
                        int icon = iconRes;
                        if (toggleState == 1)
                            icon = R.drawable.grey;
                        if (icon != iconMap.get(0)) {
                            vibrator.vibrate(30);
                            // Set off, hence faded icon
                            iconRes = iconMap.get(0);
                            updateEntry(currentEntry.prevState, true);
                            // Send the line part of the first message to the device
                            String lineText = currentEntry.actions.get(0).text;
                            String line = lineText.substring(0, lineText.indexOf(":"));
                            device.server.enqueue(device.deviceId, -1, 17, "LINE:" + line, device);
                        }
                    } else {
                        // Scan other entries to see if current state should be changed
                        for (ControlBlock e : entries) {
                            // Incoming text selects any other entry whose action text it contains,
                            // ignoring case. The outer loop keeps going after a match, so the last
                            // matching entry wins.
                            if (e != null && !e.equals(currentEntry)) {
                                String msg;
                                cmdLC = text.toLowerCase();
                                for (TimerMessage tm : e.actions) {
                                    msg = tm.text;
                                    if (cmdLC.contains(msg.toLowerCase())) {
                                        selectEntry(e, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;

            // An entry in state 2 is an untimed toggle and goes straight to nextState. Any other
            // state starts a timeout countdown and goes to prevState.
            default:
                // Toggle switch handling
                if (text.equals("click")) {
                    // Invoked by user
                    if (currentEntry.state == 2) {
                        // Continuous toggle with no timeout
                        updateEntry(currentEntry.nextState, true);
                    } else {
                        // Timed toggle
                        long msOfDay = Calendar.getInstance().getTimeInMillis();
                        // The timeout is 90 seconds, so a click at time T schedules message 2 for
                        // T + 90000 ms.
                        int timeout = 1 * 60 + 30;
                        scheduleTimeout(msOfDay + timeout * 1000); // Start timeout countdown

                        vibrator.vibrate(30);
                        updateEntry(currentEntry.prevState, true);
                    }
                } else {
                    // Scan other entries to see if current state should be tried to change
                    for (ControlBlock e : entries) {
                        if (e == null)
                            continue;
                        String msg;
                        cmdLC = text.toLowerCase();

                        for (TimerMessage tm : e.actions) {
                            msg = tm.text;
                            // Matches count only in mode 0. A match on the current entry first
                            // cancels the countdown, which clears delayedUntil, so that entry is
                            // then reselected. A match on another entry during a running countdown
                            // is ignored.
                            boolean match = (mode == 0) &&
                                    cmdLC.contains(msg.toLowerCase());
                            if (match) {
                                if (e.equals(currentEntry)) {
                                    // Trigger timeout immediately
                                    scheduleTimeout(0);
                                }
                                if (delayedUntil == 0) {
                                    selectEntry(e, true);
                                }
                                break;
                            }
                        }
                    }
                }

                break;
        }
    }

    // Call when entry (state) has been selected by user or controller
    public void selectEntry(ControlBlock e, boolean refreshIcon) {
        currentEntry = e;
        int type = e.state;
        // Selecting a state-1 entry drops any extra minutes.
        switch (type) {
            case 1:
                if (extraMinutes > 0) {
                    extraMinutes = 0;
                }
                break;
        }
        // In mode 1 only the active icon is set, and only when activeState fits the type.
        if (mode == 1) {
            switch (type) {
                case 0:
                    if (activeState == 0)
                        iconRes = iconMap.get(1);
                    break;

                case 1:
                    if (activeState == 1)
                        iconRes = iconMap.get(1);
                    break;
            }
        } else {
            // Outside mode 1 the icon follows the state directly; for example, a toggle in state 2
            // shows yellow.
            iconRes = iconMap.get(type);
        }
        // Make sure icon is updated
        if (refreshIcon) {
            ((RemucApp) appContext.getApplicationContext()).deviceStore.updateControl(this);
            // Update widget
            if (((RemucApp) appContext.getApplicationContext()).getDeviceIndex(device) != -1) {
                // The widget refresh is queued only when the app lists this device (index not -1).
                Intent in = new Intent(appContext, WidgetJobIntentService.class);
                WidgetJobIntentService.enqueueWidgetUpdate(appContext, in);
            }
        }
    }

    /**
     * Replaces any pending timeout message. A future time posts message 2 after the remaining
     * delay, while 0 or a past time leaves no timeout and delayedUntil at 0. When message 2 fires,
     * the handler calls this with 0, which just clears the state. Without a device, nothing is
     * stored.
     */
    public void scheduleTimeout(long msOfDay) {
        handler.removeMessages(2);
        if (device != null) {
            delayedUntil = msOfDay;
            if (msOfDay > 0) {
                long dt = msOfDay - Calendar.getInstance().getTimeInMillis();
                if (dt > 0) {
                    handler.sendEmptyMessageDelayed(2, dt);
                } else
                    delayedUntil = 0;
            }
        }
    }

    /**
     * msOfDay is treated as epoch seconds: it is multiplied by 1000 before now is subtracted, and
     * the result is truncated to whole minutes. A target 150 s ahead gives 2, and up to a minute
     * in the past still gives 0. Earlier targets give -1.
     */
    public void setTargetTime(boolean update, long msOfDay) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        targetTime = msOfDay;
        long dt = (msOfDay * 1000L - calendar.getTimeInMillis()) / 1000L / 60L;
        if (dt >= 0) {
            remainingMinutes = (int) dt;
        } else {
            remainingMinutes = -1;
        }

        if (update)
            ((RemucApp) appContext.getApplicationContext()).deviceStore.updateControl(this);
    }

    /**
     * An output named exactly "OUT A" shows red in place of the state-0 icon.
     */
    public void setOutputName(String text) {
        outputName = text;
        if (text.equals("OUT A")) {
            iconMap.put(0, R.drawable.red);
        }
    }

    /**
     * Both branches send the same click; handleCommand separates push and toggle handling itself.
     */
    @Override
    public void onClick(View v) {
        switch (buttonType) {
            default:
                handleCommand("click");
                break;

            case 0:
                handleCommand("click");
                break;
        }
    }
}
