/*
 * Tests push message handling through both the FCM service and the older C2DM receiver, running
 * one shared script of pushes, plus home screen widgets. pushedMessagesReachTheirPaths sends each
 * push kind and waits for the server call or stored change it should cause. The widget tests
 * configure widgets through WidgetConfView, check what deviceStore keeps, and drive RemucWidget's
 * click actions: unlock, switch, the fleet work toggle, update and delete.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.data.DeviceModel;
import app.data.SelectionState;
import emb.remuc.configure.WidgetConfView;

public class PushAndWidgetTest extends RemucTestBase {
    static final String CODE = "AAAA1111BBBB2222";

    /**
     * The status gives voltage 12.4, temperature T2 21C and OUT1 off. activationState 1 is stored
     * through updateDeviceTimeout before any screen reads it.
     */
    DeviceModel activeDevice() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:12.4 T2:21C OUT1:OFF");
        car.activationState = 1;
        app.deviceStore.updateDeviceTimeout(car);
        return car;
    }

    /** Adds a widget and picks this row in the screen that the launcher starts to configure it. */
    int configureWidget(String row) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(RemucWidget.class, R.layout.remu_widget);
        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertEquals(WidgetConfView.class.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        WidgetConfView conf = Robolectric.buildActivity(WidgetConfView.class, start).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
        ListView list = conf.getListView();
        shadowOf(list).performItemClick(((ArrayAdapter<String>) list.getAdapter()).getPosition(row));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    /**
     * A minimal page for fleet 7 with only a work form. An empty work time means no work is
     * running; "0800" means it is.
     */
    static String fleetPage(String work) {
        return "[{\"fleetId\":7,\"fleetName\":\"Taxis\",\"workStartTime\":\"" + work
                + "\",\"currentWorkId\":5,\"taskStartTime\":\"\",\"forms\":[{\"formType\":\"work\"}]}]";
    }

    boolean called(String path) {
        return server.calls.stream().anyMatch(c -> c.contains(path));
    }

    /** Each push kind through the given entry: id is the sender device, body the message. */
    void pushedMessagesReachTheirPaths(DeviceModel car, java.util.function.BiConsumer<String, String> push) {
        // Opens the main screen and waits for its startup requests. It then clears the started
        // activities and the call log, so later checks see only what the pushes cause.
        Remuc remuc = Robolectric.buildActivity(Remuc.class).setup().get();
        await(() -> app.client.pendingRequests.isEmpty());
        shadowOf(remuc).clearNextStartedActivities();
        server.calls.clear();
        push.accept(CODE, "REMU ASSOCREQ");
        push.accept(CODE, "ASSOCRESULT " + CODE);
        push.accept(CODE, "TICKETS 7");
        // These three pushes each lead to a server request: association requests, association
        // status and fleet 7's tickets for this device.
        await(() -> called("/assocreqs") && called("/assocstatus2") && called("/fleet/7/device/" + CODE + "/tickets"));

        server.devices.get(CODE).put("fleetpage", "[{\"fleetId\":7}]");
        // FLEETPAGE fetches the page and stores it as the device's jsonList.
        push.accept(CODE, "FLEETPAGE");
        await(() -> app.deviceStore.getDevice(car.deviceId).jsonList.equals("[{\"fleetId\":7}]"));

        // Each line of the messages reply is "device code, id, text".
        server.clientData.put("CLIENT1/messages", CODE + " 3 Oil change\n");
        push.accept(CODE, "MESSAGES");
        // MESSAGES makes the open main screen start MessagesView.
        await(() -> shadowOf(remuc).peekNextStartedActivity() != null);
        assertEquals(MessagesView.class.getName(), shadowOf(remuc).getNextStartedActivity().getComponent().getClassName());

        // The device is marked as mid-association, so the ASSOCDONE push for its code clears that
        // flag.
        car.associating = true;
        car.assocInfo = "CLIENT9 " + CODE;
        app.deviceStore.updateAssocData(car);
        push.accept(CODE, "ASSOCDONE " + CODE);
        await(() -> !app.deviceStore.getDevice(car.deviceId).associating);

        // A STATUS body updates the stored device directly, here voltage 12.4 to 13.0.
        push.accept(CODE, "STATUS V:13.0 T2:5C OUT1:OFF");
        await(() -> "13.0".equals(app.deviceStore.getDevice(car.deviceId).voltage));
    }

    @Test
    public void pushMessagesAskTheServerOrReachTheDevice() {
        DeviceModel car = activeDevice();
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // The FCM path carries the sender and body as the data fields id and body.
        pushedMessagesReachTheirPaths(car, (id, body) -> service.onMessageReceived(
                new RemoteMessage.Builder("remuc").addData("id", id).addData("body", body).build()));
    }

    @Test
    public void newTokenIsStoredAndSent() {
        register();
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("TOKEN7");
        // The new token reaches the server as this client's setandroiduri value.
        await(() -> "TOKEN7".equals(server.clientData.get("CLIENT1/setandroiduri")));
    }

    @Test
    public void olderC2dmReceiverTakesTheSamePaths() {
        DeviceModel car = activeDevice();
        // The C2DM path carries the same id and body as intent extras.
        pushedMessagesReachTheirPaths(car, (id, body) -> new C2DMReceiver().onReceive(app.getBaseContext(),
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id).putExtra("body", body)));
    }

    @Test
    public void widgetScreenStoresADeviceWithItsControlsOrAFleet() {
        DeviceModel car = activeDevice();
        // Two controls make the device widget store two control ids and fleetId -1. The "Car -
        // Taxis" row stores fleet 7 and no controls.
        addHeater(car);
        addHeater(car);
        car.jsonList = fleetPage("");
        app.deviceStore.updateDevice(car);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int device = configureWidget("Car"), fleet = configureWidget("Car - Taxis");
        // Stored rows follow configuration order: the device widget first, then the fleet widget.
        ArrayList<SelectionState> stored = app.deviceStore.getWidgets();
        assertEquals(device, stored.get(0).widgetId);
        assertEquals(2, stored.get(0).controlIds.size());
        assertEquals(-1, stored.get(0).fleetId);
        assertEquals(7, stored.get(1).fleetId);
        assertTrue(stored.get(1).controlIds.isEmpty());
        assertEquals("Car", ((TextView) widgets.getViewFor(device).findViewById(R.id.device_name)).getText().toString());
        assertEquals("Taxis", ((TextView) widgets.getViewFor(fleet).findViewById(R.id.item_name)).getText().toString());
    }

    @Test
    public void widgetShowsItsDeviceAndSwitchesWhileUnlocked() {
        DeviceModel car = activeDevice();
        addHeater(car);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = configureWidget("Car");
        // Running the widget update work fills the widget view from the stored device.
        Robolectric.buildService(WidgetJobIntentService.class).create().get().onHandleWork(new Intent());
        View view = widgets.getViewFor(id);
        assertEquals("Car", ((TextView) view.findViewById(R.id.device_name)).getText().toString());
        // "21°C" is built from T2:21C and "12.4" from V:12.4 in the status.
        assertEquals("21°C", ((TextView) view.findViewById(R.id.temperature)).getText().toString());
        assertEquals("12.4", ((TextView) view.findViewById(R.id.voltage)).getText().toString());
        assertEquals("Heater", ((TextView) view.findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.lock_layout).getVisibility());

        RemucWidget provider = new RemucWidget();
        Consumer<String> tap = action -> provider.onReceive(app, new Intent(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ButtonId", 0));
        // EnableClick sets confirmRequired and hides the lock overlay. Only then does ItemClick
        // switch the heater, which turns OUT1 on at the server.
        tap.accept("EnableClick");
        assertTrue(app.deviceStore.getDevice(car.deviceId).confirmRequired);
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.lock_layout).getVisibility());
        tap.accept("ItemClick");
        await(() -> server.device(CODE, "status").contains("OUT1:ON"));
        // After ten seconds of main looper time, the widget locks again and confirmRequired is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(app.deviceStore.getDevice(car.deviceId).confirmRequired);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.lock_layout).getVisibility());

        // With every device row deleted, an update shows the invalid layout in place of the
        // device.
        app.deviceStore.db.delete("Device", null, null);
        provider.onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.invalid_layout).getVisibility());
    }

    @Test
    public void fleetWidgetStartsAndStopsWorkAndDeletedWidgetsLoseTheirRows() {
        DeviceModel car = activeDevice();
        car.jsonList = fleetPage("");
        car.confirmRequired = true;
        app.deviceStore.updateDevice(car);
        server.devices.get(CODE).put("fleetpage", car.jsonList);
        int id = configureWidget("Car - Taxis");
        RemucWidget provider = new RemucWidget();
        // With no work start time in the page, the fleet click starts work for fleet 7.
        provider.onReceive(app, new Intent("FleetContrClick").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("FleetId", 7));
        await(() -> called("/startevent {\"fleetId\":7,\"eventType\":\"work\"") && app.client.pendingRequests.isEmpty());

        car = app.deviceStore.getDevice(car.deviceId);
        car.jsonList = fleetPage("0800");
        app.deviceStore.updateDevice(car);
        // With a work start time in the page, the same click stops work, using currentWorkId 5 as
        // the event id.
        provider.onReceive(app, new Intent("FleetContrClick").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("FleetId", 7));
        await(() -> called("/stopevent {\"fleetId\":7,\"type\":\"stop\",\"eventId\":5}"));

        provider.onDeleted(app, new int[]{id});
        // Deleting the widget removes its stored row.
        assertTrue(app.deviceStore.getWidgets().isEmpty());
    }
}
