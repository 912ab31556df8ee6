/*
 * Tests the main Remuc screen: the terms gate, one swipe page per device, the options and context
 * menus with the extras each opened screen gets, messages fetched from the server, and the
 * no-connection banner. start builds the activity and waits for its startup requests, so each test
 * begins with an empty request queue. acceptTerms sets the stored flag that skips the terms
 * screen.
 */
package emb.remuc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.data.DeviceModel;
import app.data.TimerButton;
import emb.remuc.configure.ControlConfView;
import emb.remuc.configure.DeviceConfView;
import emb.remuc.wizard.ControlWizard;
import emb.remuc.wizard.DeviceWizard;

public class RemucTest extends RemucTestBase {
    Remuc start(Intent intent) {
        Remuc remuc = Robolectric.buildActivity(Remuc.class, intent).setup().get();
        await(() -> app.client.pendingRequests.isEmpty());
        return remuc;
    }

    void acceptTerms() {
        app.getSharedPreferences("RemuPrefs", 0).edit().putBoolean("termsApproved", true).commit();
    }

    @Test
    public void welcomeTermsUntilAcceptedThenEmptyMainScreen() {
        Remuc remuc = start(new Intent(app, Remuc.class));
        View terms = remuc.findViewById(R.id.accept_tos_btn);
        // Until the checkbox is ticked, the accept button is disabled and adding a device is
        // hidden from the menu.
        assertFalse(terms.isEnabled());
        assertFalse(remuc.optionsMenu.findItem(R.id.menu_add_device).isVisible());
        ((CheckBox) remuc.findViewById(R.id.tos_checkbox)).setChecked(true);
        terms.performClick();
        // Runs the work queued on the main looper by the accept click before its result is
        // checked.
        shadowOf(remuc.getMainLooper()).idle();
        assertNull(remuc.findViewById(R.id.accept_tos_btn));
        assertTrue(app.getSharedPreferences("RemuPrefs", 0).getBoolean("termsApproved", false));
        assertTrue(remuc.optionsMenu.findItem(R.id.menu_add_device).isVisible());
        // With no devices there are no pages. Accepting also requests the notification permission.
        assertEquals(0, remuc.swipeTab.getChildCount());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(remuc).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void onePagePerDeviceAndTheDeviceIdExtraPicksIt() {
        acceptTerms();
        register();
        DeviceModel car = addDevice("AAAA1111BBBB2222", "Car", "STATUS V:1.0 OUT1:OFF");
        DeviceModel boat = addDevice("CCCC3333DDDD4444", "Boat", "STATUS V:1.0 OUT1:ON");
        addHeater(boat);
        // The confirmation preference is stored per device id, so only Boat's controls ask before
        // switching.
        app.getSharedPreferences("RemuPrefs", 0).edit().putBoolean("confirmControlClicks" + boat.deviceId, true).commit();
        Remuc remuc = start(new Intent(app, Remuc.class).putExtra("deviceId", boat.deviceId));
        // Pages follow the order devices were added, and each page is tagged with its device id.
        assertEquals(2, remuc.swipeTab.getChildCount());
        assertEquals(car.deviceId, remuc.swipeTab.getChildAt(0).getTag());
        assertEquals(2, remuc.tabBar.tabs.size());
        assertEquals("Boat", remuc.tabBar.tabs.get(1));
        assertEquals(1, remuc.tabBar.getChildCount());
        // The deviceId extra makes Boat, the second page, the current device.
        assertEquals(boat.deviceId, remuc.getCurrentDevice().deviceId);
        View button = ((android.view.ViewGroup) remuc.swipeTab.getChildAt(1)).getChildAt(0);
        assertEquals("Heater", ((android.widget.Button) button).getText().toString());

        button.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.confirm_control_click), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming switches Boat's heater, so OUT1 goes from ON to OFF at the server.
        await(() -> server.device("CCCC3333DDDD4444", "status").contains("OUT1:OFF") && app.client.pendingRequests.isEmpty());

        // A slow drag to the right, 3 px per move, goes back to the first page.
        float x = button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
        remuc.swipeTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 40; i++)
            remuc.swipeTab.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x + 3 * i, y, 0));
        // Forty moves of 3 px end 120 px to the right of the start.
        remuc.swipeTab.dispatchTouchEvent(MotionEvent.obtain(0, 41, MotionEvent.ACTION_UP, x + 120, y, 0));
        assertEquals(0, remuc.tabBar.selectedIndex);
    }

    @Test
    public void menuOpensEachScreenWithItsExtras() throws Exception {
        acceptTerms();
        register();
        DeviceModel car = addDevice("AAAA1111BBBB2222", "Car", "STATUS V:1.0 OUT1:OFF");
        server.devices.get("AAAA1111BBBB2222").put("fleetpage",
                "[{\"fleetId\":7,\"fleetName\":\"Taxis\",\"forms\":[{\"formType\":\"work\"},{\"formType\":\"pinpoint\"}]}]");
        addHeater(car);
        Remuc remuc = start(new Intent(app, Remuc.class));
        Menu menu = remuc.optionsMenu;
        remuc.onPrepareOptionsMenu(menu);

        // Each row gives the menu item, the screen it should open and the expected deviceId extra.
        // -1 is getIntExtra's default when the extra is absent.
        Object[][] expected = {
                {R.id.menu_add_device, DeviceWizard.class, -1},
                {R.id.menu_add_control, ControlWizard.class, car.deviceId},
                {R.id.menu_device_settings, DeviceConfView.class, car.deviceId},
                {R.id.menu_my_remuc, MyRemucLogin.class, car.deviceId},
                {R.id.menu_about, About.class, -1},
                {R.id.menu_work_form, WorkFormView.class, car.deviceId},
                {R.id.menu_pinpoint_form, PinpointFormView.class, car.deviceId}};
        for (Object[] item : expected) {
            menu.performIdentifierAction((Integer) item[0], 0);
            Intent started = shadowOf(remuc).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertEquals(item[2], started.getIntExtra("deviceId", -1));
            // The form screens also get the page's fleet id, 7.
            if (item[1] == WorkFormView.class || item[1] == PinpointFormView.class)
                assertEquals(7, started.getIntExtra("fleetId", -1));
        }

        View button = ((android.view.ViewGroup) remuc.swipeTab.getChildAt(0)).getChildAt(0);
        // A context menu is built by hand on the first control's button. Control settings and
        // timers must both carry that control's id.
        ContextMenuBuilder context = new ContextMenuBuilder(remuc);
        remuc.onCreateContextMenu(context, button, null);
        remuc.onContextItemSelected(context.findItem(R.id.menu_control_settings));
        Intent settings = shadowOf(remuc).getNextStartedActivity();
        assertEquals(ControlConfView.class.getName(), settings.getComponent().getClassName());
        int controlId = settings.getIntExtra("controlId", -1);
        assertEquals(((TimerButton) app.deviceStore.getControls(car).get(0)).controlId, controlId);
        remuc.onContextItemSelected(context.findItem(R.id.menu_timers));
        Intent timers = shadowOf(remuc).getNextStartedActivity();
        assertEquals(TimerView.class.getName(), timers.getComponent().getClassName());
        assertEquals(controlId, timers.getIntExtra("controlId", -1));
        assertEquals(car.deviceId, timers.getIntExtra("deviceId", -1));

        // The messages item asks the server; its reply opens the message list.
        server.clientData.put("CLIENT1/messages", "AAAA1111BBBB2222 12 %device: service due\nEEEE5555FFFF6666 13 %device: oil\n");
        menu.performIdentifierAction(R.id.menu_messages, 0);
        await(() -> app.client.pendingRequests.isEmpty());
        Intent messages = shadowOf(remuc).getNextStartedActivity();
        assertEquals(MessagesView.class.getName(), messages.getComponent().getClassName());
        JSONObject shown = new JSONObject(messages.getStringExtra("messages"));
        // %device becomes the device name, and the message from an unknown device code is left
        // out.
        assertEquals("Car: service due", shown.getString("12"));
        assertFalse(shown.has("13"));
    }

    @Test
    public void networkStateShowsTheBannerAndTheIndicator() {
        acceptTerms();
        Remuc remuc = start(new Intent(app, Remuc.class));
        View banner = remuc.findViewById(R.id.no_connection);
        // A broadcast that reports no connectivity shows the banner.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(remuc.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Calling update with 1 hides the banner and shows the network indicator.
        remuc.update(app.client, 1);
        shadowOf(remuc.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, remuc.netIndicatorLayout.getVisibility());
        assertTrue(remuc.netIndicatorShown);
        // No manifest receiver handles CONNECTIVITY_ACTION, so the broadcast above could only
        // reach a receiver registered at runtime.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()), 0).isEmpty());
    }
}
