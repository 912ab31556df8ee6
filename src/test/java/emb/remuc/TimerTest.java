/*
 * Drives the heater's timer list (TimerView) and its editor (TimerConfView) and checks the stored
 * timers and the schedules the server receives under "timers2". open() must run first in each
 * test: it registers the client, adds the car and its heater and opens TimerView. configure()
 * links the two screens the way the platform would, handing the editor's result back to the list
 * and waiting for the client queue to drain. Some tests edit the server's schedules or send alarm
 * broadcasts and check that the stored timers and control state follow.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import app.data.DeviceModel;
import app.data.TimerButton;
import app.data.TimerData;
import emb.remuc.configure.TimerConfView;

public class TimerTest extends RemucTestBase {
    static final String CODE = "ABCD1234EFGH5678";
    /**
     * The default zone is captured when the test object is built, so restoreZone can undo the New
     * York zone a test sets.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * car, heater and timers are null until open() runs.
     */
    DeviceModel car;
    TimerButton heater;
    TimerView timers;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    void open() {
        register();
        car = addDevice(CODE, "Car", "STATUS V:1.0 OUT1:OFF");
        heater = addHeater(car);
        timers = Robolectric.buildActivity(TimerView.class, new Intent(app, TimerView.class)
                .putExtra("deviceId", car.deviceId).putExtra("controlId", heater.controlId)).setup().get();
    }

    /** Opens TimerConfView as TimerView asks for it, lets edit run on it and hands its result back. */
    void configure(Runnable start, java.util.function.Consumer<TimerConfView> edit) {
        start.run();
        // The editor has to be built from the intent TimerView actually started, so it gets the
        // same extras.
        ShadowActivity.IntentForResult request = shadowOf(timers).getNextStartedActivityForResult();
        TimerConfView conf = Robolectric.buildActivity(TimerConfView.class, request.intent).setup().get();
        edit.accept(conf);
        // The editor's result code and intent go back to TimerView only after edit has run, since
        // TimerView acts on them.
        shadowOf(timers).receiveResult(request.intent, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
        await(() -> app.client.pendingRequests.isEmpty());
    }

    /** Adds a simple timer at this time through TimerView and TimerConfView. */
    void addTimer(String time) {
        configure(() -> timers.findViewById(R.id.timer_add).performClick(), conf -> {
            conf.findViewById(R.id.radio_simple).performClick();
            conf.onPreferenceChange(conf.startTimePref, time);
            conf.findViewById(R.id.timer_conf_done).performClick();
        });
    }

    TimerData timer(int index) {
        // Index follows the order the store returns for the heater's timers.
        return (TimerData) app.deviceStore.getTimers(heater.controlId).get(index);
    }

    JSONObject sent(int index) throws Exception {
        // Parses the JSON array the server holds under "timers2" for the car.
        return new JSONArray(server.device(CODE, "timers2")).getJSONObject(index);
    }

    @Test
    public void addedTimerIsStoredListedAndSent() throws Exception {
        open();
        configure(() -> timers.findViewById(R.id.timer_add).performClick(), conf -> {
            // A new timer has nothing to remove, so the remove button is hidden.
            assertEquals(View.GONE, conf.findViewById(R.id.timer_remove).getVisibility());
            conf.findViewById(R.id.radio_simple).performClick();
            conf.onPreferenceChange(conf.startTimePref, "7:30");
            conf.onPreferenceChange(conf.durationPref, "1:30");
            // Mask 10 picks Monday and Wednesday, as in TimerRepeatDialogPrefTest.
            conf.onPreferenceChange(conf.repeatPref, (byte) 10);
            conf.findViewById(R.id.timer_conf_done).performClick();
        });
        TimerData stored = timer(0);
        assertTrue(stored.checked);
        assertEquals(10, stored.repeatDays);
        View row = timers.adapter.getView(0, null, null);
        assertEquals("(1h 30min)", ((TextView) row.findViewById(R.id.timer_item_duration)).getText().toString());
        assertEquals(timers.timeFormat.format(stored.alarmTime), ((TextView) row.findViewById(R.id.timer_item_time)).getText().toString());
        // Two repeat days are listed with a comma between them.
        assertTrue(((TextView) row.findViewById(R.id.timer_item_repeat)).getText().toString().contains(", "));
        JSONObject json = sent(0);
        assertEquals("1", json.getString("output"));
        assertEquals("simple", json.getString("type"));
        // A duration of 1:30 is sent in seconds: 90 × 60 = 5400.
        assertEquals(5400, json.getInt("duration"));
        TimerData back = app.parseSchedules(car.deviceId, server.device(CODE, "timers2")).get(0);
        assertEquals(10, back.repeatDays);
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTime(stored.alarmTime);
        b.setTime(back.alarmTime);
        // Only minutes of the day are compared, since the stored and parsed dates need not share a
        // day.
        assertEquals(a.get(Calendar.HOUR_OF_DAY) * 60 + a.get(Calendar.MINUTE), b.get(Calendar.HOUR_OF_DAY) * 60 + b.get(Calendar.MINUTE));
    }

    @Test
    public void smartTimerKeepsDepartureComfortAndMaxDuration() throws Exception {
        open();
        configure(() -> timers.findViewById(R.id.timer_add).performClick(), conf -> {
            conf.findViewById(R.id.radio_smart).performClick();
            conf.onPreferenceChange(conf.startTimePref, "6:45");
            conf.onPreferenceChange(conf.comfortPref, 7);
            conf.onPreferenceChange(conf.maxDurationPref, "1:30");
            conf.findViewById(R.id.timer_conf_done).performClick();
        });
        TimerData stored = timer(0);
        // A smart timer is stored with departure mode 1.
        assertEquals(1, stored.departureMode);
        assertEquals(7, stored.comfortLevel);
        // The 1:30 maximum is kept as 5400 seconds both here and in the JSON.
        assertEquals(5400, stored.maxDuration);
        JSONObject json = sent(0);
        assertEquals("smart", json.getString("type"));
        assertEquals(7, json.getInt("comfortLevel"));
        assertEquals(5400, json.getInt("maxDuration"));
    }

    @Test
    public void timersAreEditedRemovedAndUnticked() throws Exception {
        open();
        addTimer("7:30");
        addTimer("18:00");
        ListView list = timers.findViewById(R.id.timer_list);
        // A long click on row 0 opens the editor for that timer.
        configure(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0), conf -> {
            conf.onPreferenceChange(conf.startTimePref, "8:15");
            conf.findViewById(R.id.timer_conf_done).performClick();
        });
        Calendar time = Calendar.getInstance();
        time.setTime(timer(0).alarmTime);
        assertEquals(8, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, time.get(Calendar.MINUTE));

        ((CheckBox) timers.adapter.getView(1, null, null).findViewById(R.id.timer_item_checkbox)).setChecked(false);
        await(() -> app.client.pendingRequests.isEmpty());
        assertFalse(timer(1).checked);
        // Unticking the second timer drops it from the server's list, while it stays stored.
        assertEquals(1, new JSONArray(server.device(CODE, "timers2")).length());

        configure(() -> list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0),
                conf -> {
                    assertEquals(View.VISIBLE, conf.findViewById(R.id.timer_remove).getVisibility());
                    conf.findViewById(R.id.timer_remove).performClick();
                });
        // Removing the first timer leaves only the unticked one stored and nothing on the server.
        assertEquals(1, app.deviceStore.getTimers(heater.controlId).size());
        assertEquals(0, new JSONArray(server.device(CODE, "timers2")).length());
    }

    @Test
    public void schedulesFromTheServerUpdateStoredTimers() throws Exception {
        open();
        addTimer("7:30");
        addTimer("18:00");
        ArrayList<TimerData> before = app.deviceStore.getTimers(heater.controlId);
        JSONArray schedules = new JSONArray(server.device(CODE, "timers2"));
        JSONObject added = new JSONObject(schedules.getJSONObject(0).toString());
        // The copy starts one hour later, wrapping within the day: 7:30 is 450 minutes and becomes
        // 510, which is 8:30.
        added.put("start", (added.getInt("start") + 60) % 1440);
        // Replacing entry 1 leaves the server with the first timer and the new copy, but without
        // the 18:00 one.
        schedules.put(1, added);
        server.devices.get(CODE).put("timers2", schedules.toString());
        app.client.enqueue(car.deviceId, -1, 11, "", car);
        // After the enqueued request, the store holds three timers: the two old ones plus the
        // copy.
        await(() -> app.deviceStore.getTimers(heater.controlId).size() == 3);
        ArrayList<TimerData> after = app.deviceStore.getTimers(heater.controlId);
        int kept = before.get(0).key, dropped = before.get(1).key;
        for (TimerData timer : after)
            assertEquals(timer.key != dropped, timer.checked);
        assertTrue(after.stream().anyMatch(timer -> timer.key == kept));
    }

    @Test
    public void alarmReceiverSwitchesTheControl() {
        open();
        configure(() -> timers.findViewById(R.id.timer_add).performClick(), conf -> {
            conf.findViewById(R.id.radio_simple).performClick();
            conf.onPreferenceChange(conf.durationPref, "0:45");
            conf.findViewById(R.id.timer_conf_done).performClick();
        });
        int timerId = timer(0).key;
        // Setting the package limits the broadcast to this app's receivers.
        app.sendOrderedBroadcast(new Intent("switchOn").setPackage(app.getPackageName())
                .putExtra("controlId", heater.controlId).putExtra("timerId", timerId), null);
        await(() -> server.device(CODE, "status").contains("OUT1:ON") && app.client.pendingRequests.isEmpty());
        TimerButton on = app.deviceStore.getControl(car, heater.controlId);
        assertEquals(1, on.currentEntry.state);
        // A 45-minute timer may show 44 if a minute boundary passes during the test.
        assertTrue(on.remainingMinutes >= 44 && on.remainingMinutes <= 45);

        app.sendOrderedBroadcast(new Intent("switchOff").setPackage(app.getPackageName())
                .putExtra("controlId", heater.controlId).putExtra("timerId", timerId), null);
        await(() -> server.device(CODE, "status").contains("OUT1:OFF") && app.client.pendingRequests.isEmpty());
        assertEquals(0, app.deviceStore.getControl(car, heater.controlId).currentEntry.state);
    }

    @Test
    public void repeatDaysFollowTheUtcDayAndZeroDurationIsRefused() throws Exception {
        // In New York, 22:00 local time falls on the next day in UTC, which moves the day bit that
        // is sent.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        open();
        for (String time : new String[]{"10:00", "22:00"})
            configure(() -> timers.findViewById(R.id.timer_add).performClick(), conf -> {
                conf.findViewById(R.id.radio_simple).performClick();
                conf.onPreferenceChange(conf.startTimePref, time);
                // 1 << (MONDAY - 1) is 2, the app's Monday bit.
                conf.onPreferenceChange(conf.repeatPref, (byte) (1 << (Calendar.MONDAY - 1)));
                // A duration of 0:0 is refused through the change callback.
                assertFalse(conf.onPreferenceChange(conf.durationPref, "0:0"));
                conf.durationPref.showDialog(null);
                conf.durationPref.timePicker.setHour(0);
                conf.durationPref.timePicker.setMinute(0);
                Button ok = ((AlertDialog) conf.durationPref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                // In the duration dialog, OK stays disabled at zero minutes and enables at 30.
                assertFalse(ok.isEnabled());
                conf.durationPref.timePicker.setMinute(30);
                assertTrue(ok.isEnabled());
                // The dialog is dismissed, not confirmed, so the 30 minutes are not applied.
                conf.durationPref.getDialog().dismiss();
                conf.findViewById(R.id.timer_conf_done).performClick();
            });
        assertEquals(1, sent(0).getInt("repeat"));
        // 10:00 Monday is sent as 1, and 22:00, a Tuesday in UTC, as 2; both parse back to local
        // Monday.
        assertEquals(2, sent(1).getInt("repeat"));
        for (TimerData back : app.parseSchedules(car.deviceId, server.device(CODE, "timers2")))
            assertEquals(1 << (Calendar.MONDAY - 1), back.repeatDays);
        Calendar duration = Calendar.getInstance();
        duration.setTime(timer(0).duration);
        // The unchanged duration is the 60 minutes expected here.
        assertEquals(60, duration.get(Calendar.HOUR_OF_DAY) * 60 + duration.get(Calendar.MINUTE));
    }
}
