/*
 * Exercises the device and control settings screens against the server and device store set up by
 * RemucTestBase. Each test registers the client, adds a device, builds the activity through
 * Robolectric and calls its preference callbacks directly, as a click or an edit would. It then
 * checks the stored record, the server's per-device values and the texts the screens show. Server
 * requests run on the app's client, so every step that sends one waits for the pending queue to
 * drain before asserting.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.data.DeviceModel;
import app.data.TimerButton;
import emb.remuc.configure.ControlConfView;
import emb.remuc.configure.DeviceConfView;

public class SettingsTest extends RemucTestBase {
    /**
     * Sixteen characters, so the serial dialog shows it as four blocks of four.
     */
    static final String CODE = "ABCD1234EFGH5678";

    /**
     * Builds the device settings screen for one device through its "deviceId" extra and waits
     * until the requests its setup enqueues are answered. Tests can then read values loaded from
     * the server.
     */
    DeviceConfView open(DeviceModel device) {
        DeviceConfView view = Robolectric.buildActivity(DeviceConfView.class,
                new Intent(app, DeviceConfView.class).putExtra("deviceId", device.deviceId)).setup().get();
        await(() -> app.client.pendingRequests.isEmpty());
        return view;
    }

    @Test
    public void renameKeepsTheOldNameWhenBlank() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0");
        DeviceConfView view = open(car);
        // A name with spaces around it is stored trimmed, so " Boat " becomes "Boat".
        view.onPreferenceChange(view.nameEditor, " Boat ");
        assertEquals("Boat", app.deviceStore.getDevice(car.deviceId).deviceName);
        // A blank name is refused: both the stored name and the summary keep "Boat".
        view.onPreferenceChange(view.nameEditor, "  ");
        assertEquals("Boat", app.deviceStore.getDevice(car.deviceId).deviceName);
        assertEquals("Boat", view.nameEditor.getSummary().toString());
    }

    @Test
    public void serialShowsItsQrCode() throws Exception {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0");
        DeviceConfView view = open(car);
        view.onPreferenceClick(view.findPreference("sernum"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The QR image is read back as pixels and decoded with ZXing, which proves the code
        // encodes the serial exactly.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_image_view)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(CODE, decoded);
        assertEquals("ABCD 1234 EFGH 5678", ((TextView) dialog.findViewById(R.id.device_id)).getText().toString());
        // The check line is built from the device's own crc16, so the expected text follows any
        // serial.
        assertEquals("Check ID: " + car.crc16(), ((TextView) dialog.findViewById(R.id.check_id)).getText().toString());
        dialog.findViewById(R.id.qr_ok_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void installerPermissionIsAskedAcceptedAndWithdrawn() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0");
        // The server starts with installer access denied, so the screen opens with the box
        // unticked.
        server.devices.get(CODE).put("radminpermission", "{\"allow\":false}");
        DeviceConfView view = open(car);
        assertTrue(view.installerInspectionPreference.isEnabled());
        assertFalse(view.installerInspectionPreference.isChecked());

        view.installerInspectionPreference.setChecked(true);
        // Ticking alone does not grant access: the box falls back to unticked and a dialog opens
        // instead.
        view.onPreferenceClick(view.installerInspectionPreference);
        assertFalse(view.installerInspectionPreference.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button accept = dialog.findViewById(R.id.allow_installer_perm_button);
        // Accept stays disabled until the terms box in the dialog is ticked.
        assertFalse(accept.isEnabled());
        dialog.findViewById(R.id.accept_TOI_cb).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Waiting for the queue lets the grant reach the server before its stored value is
        // checked.
        await(() -> app.client.pendingRequests.isEmpty());
        assertTrue(view.installerInspectionPreference.isChecked());
        assertEquals("{\"allow\":true}", server.device(CODE, "radminpermission"));

        view.installerInspectionPreference.setChecked(false);
        // Withdrawing needs no dialog; the unticked click alone sends allow false.
        view.onPreferenceClick(view.installerInspectionPreference);
        await(() -> app.client.pendingRequests.isEmpty());
        assertEquals("{\"allow\":false}", server.device(CODE, "radminpermission"));
    }

    @Test
    public void confirmClicksFlagIsSavedPerDevice() {
        register();
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0");
        DeviceConfView view = open(car);
        view.confirmClicksPreference.setChecked(true);
        view.onPreferenceClick(view.confirmClicksPreference);
        // A freshly built screen reads the flag back from storage, proving it was saved for this
        // device.
        assertTrue(open(car).confirmClicksPreference.isChecked());
    }

    @Test
    public void controlSettingsAreStored() {
        register();
        // IN2 in the status line gives the device an input for the second control to watch.
        DeviceModel car = addDevice(CODE, "Car", "STATUS V:1.0 OUT1:OFF IN2:LOW");
        int heaterId = addHeater(car).controlId;
        ControlConfView view = Robolectric.buildActivity(ControlConfView.class,
                new Intent(app, ControlConfView.class).putExtra("controlId", heaterId)).setup().get();
        assertEquals("OUT1", view.findPreference("port").getSummary().toString());
        // The heater on output 1 shows no active-state choice.
        assertTrue(view.findPreference("control_active_state") == null);
        view.onPreferenceChange(view.nameEditor, "Warmer");
        view.onPreferenceClick(view.findPreference("control_icon"));
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelector.class.getName(), pick.getComponent().getClassName());
        // The icon comes back as an activity result from ImageSelector, the way the screen asks
        // for it.
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("icon", R.drawable.flame_on));
        TimerButton stored = app.deviceStore.getControl(car, heaterId);
        assertEquals("Warmer", stored.name);
        assertEquals(R.drawable.flame_on, stored.image);

        // The second control is a two-state button whose entries carry the texts IN2:HIGH and
        // IN2:LOW.
        TimerButton door = new TimerButton(car, app, R.drawable.home_on, 0);
        door.mode = 1;
        app.data.ControlBlock high = new app.data.ControlBlock();
        high.state = 1;
        app.data.TimerMessage text = new app.data.TimerMessage();
        text.text = "IN2:HIGH";
        high.addAction(text);
        app.data.ControlBlock low = new app.data.ControlBlock();
        app.data.TimerMessage lowText = new app.data.TimerMessage();
        lowText.text = "IN2:LOW";
        low.addAction(lowText);
        door.addEntry(high);
        door.addEntry(low);
        app.deviceStore.insertControl(car.deviceId, door);
        // The heater was inserted first, so the new control sits at index 1.
        int doorId = ((TimerButton) app.deviceStore.getControls(car).get(1)).controlId;
        view = Robolectric.buildActivity(ControlConfView.class,
                new Intent(app, ControlConfView.class).putExtra("controlId", doorId)).setup().get();
        assertEquals("IN2", view.findPreference("port").getSummary().toString());
        // Choosing "0" stores active state 0 and shows the low label as the summary.
        view.onPreferenceChange(view.activeStatePreference, "0");
        assertEquals(0, app.deviceStore.getControl(car, doorId).activeState);
        assertEquals(app.getString(R.string.low), view.activeStatePreference.getSummary().toString());
    }
}
