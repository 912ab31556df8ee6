package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.DeviceModel;
import app.data.RemuDatabase;
import app.data.RequestState;
import app.data.ServerReplyTask;
import app.data.ServerRequest;
import app.data.TimerButton;

public class DataTest extends RemucTestBase {
    static final String CODE = "ABCD1234EFGH5678";

    TimerButton heater(DeviceModel device) {
        for (Object control : app.deviceStore.getControls(device))
            if (((TimerButton) control).outputName.equals("OUT 1"))
                return (TimerButton) control;
        return null;
    }

    Notification notification(int id) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (shadowOf(n).getContentTitle() != null && id == 0)
                return n;
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void startRegistersAStoredClientIdAndFetchesANewOne() {
        app.deviceStore.insertEmptySettings();
        ContentValues values = new ContentValues();
        values.put("clientId", "CLIENT1");
        values.put("registerId", "TOKEN42");
        app.deviceStore.db.update("Settings", values, null, null);
        app.onCreate();
        await(() -> app.client.pendingRequests.isEmpty() && server.clientData.containsKey("CLIENT1/info"));
        assertEquals(app.deviceStore.getSecret(), server.secrets.get("CLIENT1"));
        assertEquals("TOKEN42", server.clientData.get("CLIENT1/setandroiduri"));
        assertTrue(server.clientData.get("CLIENT1/info").startsWith("Android "));

        app.deviceStore.db.delete("Settings", null, null);
        app.client.enqueue(-1, -1, 1, "", null);
        await(() -> app.deviceStore.getClientId().length() > 0);
        assertTrue(app.deviceStore.getClientId().startsWith("CLIENT"));
    }

    @Test
    public void statusLineUpdatesDeviceControlsAndAlarm() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0 T2:18C OUT1:OFF");
        addHeater(device);
        new ServerReplyTask().execute(CODE, "STATUS V:2.1 T2:21C OUT1:ON SHOWOA:ALARM", app);
        await(() -> app.deviceStore.getControls(device).size() == 2 && heater(device).currentEntry.state == 1);
        DeviceModel stored = app.deviceStore.getDevice(device.deviceId);
        assertEquals("2.1", stored.voltage);
        assertEquals("21C", stored.temperature);
        TimerButton alarm = (TimerButton) app.deviceStore.getControls(device).get(1);
        assertEquals("OUT A", alarm.outputName);
        assertEquals(2, alarm.toggleState);
        assertTrue(shadowOf(notification(3)).getContentText().toString().contains("Car"));
    }

    @Test
    public void tappingAControlSwitchesItThroughTheServer() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0 T2:18C OUT1:OFF");
        addHeater(device).onClick(null);
        await(() -> server.device(CODE, "status").contains("OUT1:ON") && app.client.pendingRequests.isEmpty());
        assertTrue(server.calls.contains("POST /client/CLIENT1/device/" + CODE + "/cmd OUT 1 ON"));
        device.requestRefresh(-1, "STATUS");
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals(1, heater(device).currentEntry.state);

        // The server knows no output 1 any more: the command is refused and the control goes back.
        server.devices.get(CODE).put("status", "STATUS V:1.0 T2:18C OUT2:OFF");
        heater(device).onClick(null);
        assertEquals(0, heater(device).currentEntry.state);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals(1, heater(device).currentEntry.state);
    }

    @Test
    public void associationActivatesTheDeviceAndCreatesItsHeater() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0 T2:18C OUT1:ON");
        server.associations.clear();
        app.client.enqueue(device.deviceId, -1, 5, "", device);
        await(() -> heater(device) != null && app.client.pendingRequests.isEmpty());
        assertEquals(1, app.deviceStore.getDevice(device.deviceId).activationState);
        assertEquals(1, heater(device).currentEntry.state);

        server.devices.get(CODE).put("assocstatus2", "pending");
        app.client.enqueue(device.deviceId, -1, 9, "", app.deviceStore.getDevice(device.deviceId));
        await(() -> app.deviceStore.getDevice(device.deviceId).activationState == 2);
    }

    @Test
    public void backgroundPollsNotifyMessagesAndAssociationRequests() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0");
        device.activationState = 1;
        app.deviceStore.updateDeviceTimeout(device);
        server.clientData.put("CLIENT1/messages", CODE + " 7 Hello %device\n" + CODE + " 8 Bye\n");
        server.clientData.put("CLIENT1/assocreqs", "CLIENT8 OTHER\n\nCLIENT9 " + CODE + "\n");
        app.client.enqueue(-1, -1, 13, "", null);
        app.client.enqueue(-1, -1, 16, "", null);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals("Hello Car\n----------\nBye", shadowOf(notification(2)).getContentText().toString());
        assertEquals(app.getString(R.string.association_request), shadowOf(notification(1)).getContentText().toString());
        assertEquals("CLIENT9 " + CODE, app.deviceStore.getDevice(device.deviceId).assocInfo);
    }

    @Test
    public void changedFleetPageIsStored() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0");
        server.devices.get(CODE).put("fleetpage", "[{\"fleetId\":3}]");
        app.client.enqueue(device.deviceId, -1, 20, "", null);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals("[{\"fleetId\":3}]", app.deviceStore.getDevice(device.deviceId).jsonList);
    }

    @Test
    public void callsWithNoReplyAreTriedSixTimes() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        List<Object> events = new ArrayList<>();
        app.client.addObserver((o, arg) -> events.add(arg));
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread closer = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = silent.accept();
                        attempts.incrementAndGet();
                        s.close();
                    }
                } catch (Exception ignored) {
                }
            });
            closer.start();
            app.client.baseUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            app.client.enqueue(-1, -1, 1, "", null);
            ServerRequest request = (ServerRequest) app.client.pendingRequests.get(0);
            await(() -> app.client.pendingRequests.isEmpty());
            assertEquals(0, request.retriesLeft);
        }
        assertTrue(attempts.get() >= 6);
        assertEquals(-1, events.get(events.size() - 1));
    }

    @Test
    public void duplicateRequestsAreDroppedAndNoNetworkQueuesNothing() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0");
        server.calls.clear();
        app.client.enqueue(device.deviceId, -1, 4, "", null);
        app.client.enqueue(device.deviceId, -1, 4, "", null);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals(1, server.calls.size());

        List<Object> events = new ArrayList<>();
        app.client.addObserver((o, arg) -> events.add(arg));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.client.enqueue(device.deviceId, -1, 4, "", null);
        assertTrue(app.client.pendingRequests.isEmpty());
        assertEquals(List.of(-1), events);
    }

    @Test
    public void errorCodesPerRequestType() {
        register();
        DeviceModel device = addDevice(CODE, "Car", "STATUS V:1.0");
        List<RequestState> states = new ArrayList<>();
        Handler.Callback callback = msg -> states.add(((ServerRequest) msg.obj).state);
        server.associations.clear();
        app.client.enqueue(device.deviceId, -1, 4, "", callback);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals(List.of(RequestState.ASSOCIATION_REQUIRED), states);

        server.devices.clear();
        app.client.enqueue(device.deviceId, -1, 5, "", callback);
        app.client.enqueue(device.deviceId, -1, 4, "", callback);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals(RequestState.ASSOCIATION_FAILED_UNKNOWN, states.get(1));
        assertEquals(4, app.client.mode);
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

        server.secrets.put("CLIENT1", "other");
        app.client.enqueue(-1, -1, 2, "", callback);
        server.secrets.clear();
        await(() -> app.client.pendingRequests.isEmpty());
        assertNotNull(server.secrets.get("CLIENT1"));
    }

    @Test
    public void olderDatabaseIsUpgraded() {
        register();
        addDevice(CODE, "Car", "STATUS V:1.0");
        SQLiteDatabase db = app.deviceStore.db;
        db.execSQL("ALTER TABLE Device DROP COLUMN checkId");
        for (String column : new String[]{"timerType", "maxDuration", "comfortLevel", "lat", "lon", "address"})
            db.execSQL("ALTER TABLE Timer DROP COLUMN " + column);
        db.setVersion(28);
        db.close();
        RemuDatabase upgraded = new RemuDatabase(app);
        assertEquals(31, upgraded.db.getVersion());
        DeviceModel device = upgraded.findDevices(CODE).get(0);
        assertEquals("Car", device.deviceName);
        assertNull(device.checkId);
        assertFalse(upgraded.getTimers(device.deviceId).size() > 0);
    }
}
