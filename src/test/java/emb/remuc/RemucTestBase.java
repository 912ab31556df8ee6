package emb.remuc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import stubs.RemucServer;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.DeviceModel;
import app.data.TimerButton;

/**
 * Runs the app under Robolectric against the stand-in server on the port that R.string.server
 * names, with a registered client.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemucTestBase {
    /**
     * One server serves every test in the class; it is created on first use and stopped once after
     * the class.
     */
    public static RemucServer server;
    public RemucApp app;

    @Before
    public void startServer() throws Exception {
        app = (RemucApp) RuntimeEnvironment.getApplication();
        // The port is the digits between the last colon and a trailing slash, so a value ending in
        // ":8080/" gives 8080.
        if (server == null)
            server = new RemucServer(Integer.parseInt(app.getString(R.string.server).replaceAll(".*:(\\d+)/$", "$1")));
        // The server outlives each test, so its stores and call log are emptied before every test.
        server.secrets.clear();
        server.devices.clear();
        server.associations.clear();
        server.clientData.clear();
        server.calls.clear();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.stop();
        // Cleared so the next test class starts its own server.
        server = null;
    }

    @After
    public void settle() {
        // Waits for queued requests to finish so none run into the next test's fresh server state.
        await(() -> app.client.pendingRequests.isEmpty());
    }

    /** Registers this app as client CLIENT1 with the server, as the start-up does. */
    public void register() {
        app.deviceStore.insertEmptySettings();
        ContentValues values = new ContentValues();
        values.put("clientId", "CLIENT1");
        // A null where-clause updates every Settings row, which here is the one just inserted.
        app.deviceStore.db.update("Settings", values, null, null);
        app.client.enqueue(-1, -1, 2, "", null);
        // Waits for the secret and for an empty queue, so callers can send further requests at
        // once.
        await(() -> server.secrets.containsKey("CLIENT1") && app.client.pendingRequests.isEmpty());
    }

    /** A device known to the server with this status line, stored in the app and associated. */
    public DeviceModel addDevice(String code, String name, String status) {
        server.devices.computeIfAbsent(code, c -> new java.util.HashMap<>()).put("status", status);
        server.associations.computeIfAbsent(code, c -> new java.util.HashSet<>()).add("CLIENT1");
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("serialNumber", code);
        values.put("lastStatus", status);
        values.put("fleetpage", "");
        values.put("checkId", "");
        long id = app.deviceStore.db.insert("Device", null, values);
        return app.deviceStore.getDevice((int) id);
    }

    /** The device's heater on output 1, as the association's init status creates it; returns it as stored. */
    public TimerButton addHeater(DeviceModel device) {
        TimerButton button = new TimerButton(device, app, R.drawable.warming_on, 1);
        device.configureOutput("1", app.getString(R.string.heater), button);
        app.deviceStore.insertControl(device.deviceId, button);
        ArrayList<?> controls = app.deviceStore.getControls(device);
        // The new control is taken to be the last one returned.
        return (TimerButton) controls.get(controls.size() - 1);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the main-looper tasks, such as request callbacks, before each check. A
            // condition that already holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
