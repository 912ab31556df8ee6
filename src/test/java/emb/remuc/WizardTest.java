/*
 * Robolectric tests that drive the device and control wizards against the in-memory server from
 * RemucTestBase. After each click they check what the app stored and what the server recorded. The
 * control test depends on its order: each control it creates takes up a device output or input, so
 * later wizards are offered fewer choices.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.data.DeviceModel;
import app.data.TimerButton;
import emb.remuc.wizard.ControlWizard;
import emb.remuc.wizard.DeviceWizard;

public class WizardTest extends RemucTestBase {
    /**
     * Sixteen characters in four groups of four. The tests type it both with and without spaces.
     */
    static final String CODE = "ABCD1234EFGH5678";

    /**
     * Builds a fresh DeviceWizard and fills in name and serial without clicking, so callers can
     * check the create button's state first.
     */
    DeviceWizard typeDevice(String name, String serial) {
        DeviceWizard wizard = Robolectric.buildActivity(DeviceWizard.class).setup().get();
        ((EditText) wizard.findViewById(R.id.wizard_device_name)).setText(name);
        ((EditText) wizard.findViewById(R.id.wizard_device_sn)).setText(serial);
        return wizard;
    }

    @Test
    public void addDeviceRegistersChecksAndStoresIt() {
        // Seeds a status line for CODE so the server knows the device before the wizard talks to
        // it.
        server.devices.computeIfAbsent(CODE, c -> new java.util.HashMap<>()).put("status", "STATUS V:1.0 OUT1:OFF");
        // With "567" as its last group, the serial has only 15 characters and the button stays
        // disabled. The spaced 16-character form on the next line enables it.
        assertFalse(typeDevice("Car", "ABCD 1234 EFGH 567").createButton.isEnabled());
        DeviceWizard wizard = typeDevice("Car", "ABCD 1234 EFGH 5678");
        assertTrue(wizard.createButton.isEnabled());
        wizard.createButton.performClick();
        // Waits for the activity to close and for the client's request queue to drain before
        // inspecting server state.
        await(wizard::isFinishing);
        await(() -> app.client.pendingRequests.isEmpty());
        String client = app.deviceStore.getClientId();
        assertEquals(app.deviceStore.getSecret(), server.secrets.get(client));
        assertTrue(server.associations.get(CODE).contains(client));
        ArrayList<DeviceModel> stored = app.deviceStore.findDevices(CODE);
        assertEquals("Car", stored.get(0).deviceName);

        // Reuses CODE, this time without spaces. The expected result is an "already exists"
        // dialog, an open wizard and still only one stored device.
        DeviceWizard again = typeDevice("Boat", CODE);
        again.createButton.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.newRemotePage_IdAlreadyExists), message.getText().toString());
        assertFalse(again.isFinishing());
        assertEquals(1, app.deviceStore.getDevices().size());
    }

    @Test
    public void scannedSerialFillsTheField() {
        // Starts with an empty serial so that only the scan result can fill the field.
        DeviceWizard wizard = typeDevice("Car", "");
        wizard.findViewById(R.id.wizard_read_from_camera).performClick();
        Intent scan = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertNotNull(app.getPackageManager().resolveActivity(scan, 0));
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // Plays the scanner's reply back to the wizard, carrying CODE in SCAN_RESULT.
        shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CODE));
        assertEquals(CODE, ((EditText) wizard.findViewById(R.id.wizard_device_sn)).getText().toString());
        assertTrue(wizard.snScanned);
        assertTrue(wizard.createButton.isEnabled());
    }

    @Test
    public void addControlOnAFreeOutputAndInput() {
        register();
        // The status reports two outputs and one input. After addHeater, only OUT2 is offered as
        // free.
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0 OUT1:OFF OUT2:ON IN1:HIGH");
        addHeater(car);
        Intent start = new Intent(app, ControlWizard.class).putExtra("deviceId", car.deviceId);

        ControlWizard wizard = Robolectric.buildActivity(ControlWizard.class, start).setup().get();
        assertEquals(1, wizard.outputSpinner.getCount());
        assertEquals("OUT2", wizard.outputSpinner.getItemAtPosition(0));
        // Picks the icon through a real ImageSelector. The test runs that activity, clicks row 5
        // and hands its result code and intent back to the wizard, which yields fan_on.
        wizard.findViewById(R.id.wizard_item_icon_button).performClick();
        Intent pick = shadowOf(wizard).getNextStartedActivityForResult().intent;
        ImageSelector selector = Robolectric.buildActivity(ImageSelector.class, pick).setup().get();
        ListView icons = selector.getListView();
        shadowOf(icons).performItemClick(5);
        shadowOf(wizard).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        ((EditText) wizard.findViewById(R.id.wizard_control_name_et)).setText("Fan");
        wizard.findViewById(R.id.wizard_control_create_button).performClick();
        // Index 1, because the control from addHeater comes first.
        TimerButton fan = (TimerButton) app.deviceStore.getControls(car).get(1);
        assertEquals("Fan", fan.name);
        assertEquals(R.drawable.fan_on, fan.image);
        // State 1 mirrors OUT2:ON in the seeded status.
        assertEquals(1, fan.currentEntry.state);
        // Stored as "OUT 2" with a space, while the spinner shows "OUT2".
        assertEquals("OUT 2", fan.outputName);

        // With both outputs used, a second wizard offers a single control type and shows the input
        // spinner.
        wizard = Robolectric.buildActivity(ControlWizard.class, start).setup().get();
        assertEquals(1, wizard.typeSpinner.getCount());
        assertEquals(View.VISIBLE, wizard.inputSpinner.getVisibility());
        ((Spinner) wizard.findViewById(R.id.wizard_active_state_spinner)).setSelection(1);
        ((EditText) wizard.findViewById(R.id.wizard_control_name_et)).setText("Door");
        ((Button) wizard.findViewById(R.id.wizard_control_create_button)).performClick();
        TimerButton door = (TimerButton) app.deviceStore.getControls(car).get(2);
        assertEquals("Door", door.name);
        // Position 1 of the active-state spinner is stored as activeState 0. The current state is
        // 1, matching IN1:HIGH.
        assertEquals(1, door.mode);
        assertEquals(0, door.activeState);
        assertEquals(1, door.currentEntry.state);

        // A third wizard, opened once OUT1, OUT2 and IN1 are all in use, finishes during setup.
        assertTrue(Robolectric.buildActivity(ControlWizard.class, start).setup().get().isFinishing());
    }
}
