package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.data.DeviceModel;
import app.data.TimerButton;

public class PushAndWidgetTest extends RemucTestBase {
    static final String CODE = "AAAA1111BBBB2222";

    DeviceModel activeDevice() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:12.4 T2:21C OUT1:OFF");
        car.activationState = 1;
        app.deviceStore.updateDeviceTimeout(car);
        return car;
    }

    /** Stores a widget row as a widget's configuration does: type 0 a control, 1 a fleet. */
    void storeWidget(int id, DeviceModel device, int item, int type) {
        ContentValues row = new ContentValues();
        row.put("widgetId", id);
        row.put("deviceId", device.deviceId);
        app.deviceStore.db.insert("WidgetDevice", null, row);
        row = new ContentValues();
        row.put("widgetId", id);
        row.put("controlId", item);
        row.put("controlType", type);
        app.deviceStore.db.insert("WidgetControl", null, row);
    }

    boolean called(String path) {
        return server.calls.stream().anyMatch(c -> c.contains(path));
    }

    /** Each push kind through the given entry: id is the sender device, body the message. */
    void pushedMessagesReachTheirPaths(DeviceModel car, java.util.function.BiConsumer<String, String> push) {
        Remuc remuc = Robolectric.buildActivity(Remuc.class).setup().get();
        await(() -> app.client.pendingRequests.isEmpty());
        shadowOf(remuc).clearNextStartedActivities();
        server.calls.clear();
        push.accept(CODE, "REMU ASSOCREQ");
        push.accept(CODE, "ASSOCRESULT " + CODE);
        push.accept(CODE, "TICKETS 7");
        await(() -> called("/assocreqs") && called("/assocstatus2") && called("/fleet/7/device/" + CODE + "/tickets"));

        server.devices.get(CODE).put("fleetpage", "[{\"fleetId\":7}]");
        push.accept(CODE, "FLEETPAGE");
        await(() -> app.deviceStore.getDevice(car.deviceId).jsonList.equals("[{\"fleetId\":7}]"));

        server.clientData.put("CLIENT1/messages", CODE + " 3 Oil change\n");
        push.accept(CODE, "MESSAGES");
        await(() -> shadowOf(remuc).peekNextStartedActivity() != null);
        assertEquals(MessagesView.class.getName(), shadowOf(remuc).getNextStartedActivity().getComponent().getClassName());

        car.associating = true;
        car.assocInfo = "CLIENT9 " + CODE;
        app.deviceStore.updateAssocData(car);
        push.accept(CODE, "ASSOCDONE " + CODE);
        await(() -> !app.deviceStore.getDevice(car.deviceId).associating);

        push.accept(CODE, "STATUS V:13.0 T2:5C OUT1:OFF");
        await(() -> "13.0".equals(app.deviceStore.getDevice(car.deviceId).version));
    }

    @Test
    public void pushMessagesAskTheServerOrReachTheDevice() {
        DeviceModel car = activeDevice();
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        pushedMessagesReachTheirPaths(car, (id, body) -> service.onMessageReceived(
                new RemoteMessage.Builder("remuc").addData("id", id).addData("body", body).build()));
    }

    @Test
    public void newTokenIsStoredAndSent() {
        register();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("TOKEN7");
        await(() -> "TOKEN7".equals(server.clientData.get("CLIENT1/setandroiduri")));
    }

    @Test
    public void olderC2dmReceiverTakesTheSamePaths() {
        DeviceModel car = activeDevice();
        pushedMessagesReachTheirPaths(car, (id, body) -> new C2DMReceiver().onReceive(app.getBaseContext(),
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id).putExtra("body", body)));
    }

    @Test
    public void widgetShowsItsDeviceAndSwitchesWhileUnlocked() {
        DeviceModel car = activeDevice();
        TimerButton heater = addHeater(car);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RemucWidget.class, R.layout.remu_widget);
        storeWidget(id, car, heater.timerId, 0);
        Robolectric.buildService(WidgetJobIntentService.class).create().get().onHandleWork(new Intent());
        View view = widgets.getViewFor(id);
        assertEquals("Car", ((TextView) view.findViewById(R.id.device_name)).getText().toString());
        assertEquals("21°C", ((TextView) view.findViewById(R.id.temperature)).getText().toString());
        assertEquals("12.4", ((TextView) view.findViewById(R.id.voltage)).getText().toString());
        assertEquals("Heater", ((TextView) view.findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.lock_layout).getVisibility());

        RemucWidget provider = new RemucWidget();
        Consumer<String> tap = action -> provider.onReceive(app, new Intent(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ButtonId", 0));
        tap.accept("EnableClick");
        assertTrue(app.deviceStore.getDevice(car.deviceId).confirmRequired);
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.lock_layout).getVisibility());
        tap.accept("ItemClick");
        await(() -> server.device(CODE, "status").contains("OUT1:ON"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(app.deviceStore.getDevice(car.deviceId).confirmRequired);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.lock_layout).getVisibility());

        app.deviceStore.db.delete("Device", null, null);
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.invalid_layout).getVisibility());
    }

    @Test
    public void fleetWidgetStartsAndStopsWorkAndDeletedWidgetsLoseTheirRows() {
        DeviceModel car = activeDevice();
        car.jsonList = "[{\"fleetId\":7,\"fleetName\":\"Taxis\",\"workStartTime\":\"\",\"taskStartTime\":\"\",\"forms\":[]}]";
        car.confirmRequired = true;
        app.deviceStore.updateDevice(car);
        server.devices.get(CODE).put("fleetpage", car.jsonList);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RemucWidget.class, R.layout.remu_widget);
        storeWidget(id, car, 7, 1);
        RemucWidget provider = new RemucWidget();
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals("Taxis", ((TextView) widgets.getViewFor(id).findViewById(R.id.item_name)).getText().toString());
        provider.onReceive(app, new Intent("FleetContrClick").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("FleetId", 7));
        await(() -> called("/startevent {\"fleetId\":7,\"eventType\":\"work\"") && app.client.pendingRequests.isEmpty());

        car = app.deviceStore.getDevice(car.deviceId);
        car.jsonList = car.jsonList.replace("\"workStartTime\":\"\"", "\"workStartTime\":\"0800\",\"currentWorkId\":5");
        app.deviceStore.updateDevice(car);
        provider.onReceive(app, new Intent("FleetContrClick").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("FleetId", 7));
        await(() -> called("/stopevent {\"fleetId\":7,\"type\":\"stop\",\"eventId\":5}"));

        provider.onDeleted(app, new int[]{id});
        assertTrue(app.deviceStore.getWidgets().isEmpty());
    }
}
