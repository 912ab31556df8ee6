/*
 * Robolectric tests drive the fleet work form, the ticket list and ticket detail screens, and the
 * pinpoint form against the fake server, using a fleet page that fleet() builds. openWorkForm
 * registers, adds the device, stores an empty fleet page and opens WorkFormView for fleet 7. serve
 * then swaps the page on both the server and the open form. Each test checks the requests the app
 * sent through sent(), which matches a logged call by its path segment and a body fragment. In the
 * page, the work form has a text, switch, barcode and ticket list component, and there are two
 * pinpoint forms.
 */
package emb.remuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.data.DeviceModel;

public class FleetFormTest extends RemucTestBase {
    /**
     * Device code of the single test device, also the key into server.devices.
     */
    static final String CODE = "ABCD1234EFGH5678";
    /**
     * Components of the work form, with %s filled by String.format with the customer text.
     * Component 11 is its only primary field, which is why a task cannot start while it is empty.
     * Ids 11 to 14 also serve as keys in request bodies and in ticket values.
     */
    static final String COMPONENTS = "[{\"id\":11,\"name\":\"Customer:\",\"type\":\"TextField\",\"primary\":true,"
            + "\"properties\":{\"value\":\"%s\",\"length\":20,\"kbType\":\"text\"}},"
            + "{\"id\":12,\"name\":\"Paid\",\"type\":\"Switch\",\"primary\":false,\"properties\":{\"value\":true,\"defaultValue\":false}},"
            + "{\"id\":13,\"name\":\"Parcel\",\"type\":\"Barcode\",\"primary\":false,\"properties\":{\"value\":\"\"}},"
            + "{\"id\":14,\"name\":\"Job\",\"type\":\"TicketList\",\"primary\":false,\"properties\":{\"value\":\"\"}}]";
    /**
     * Set by openWorkForm or by the pinpoint tests, and written through by fleetPage so the stored
     * device carries the current page.
     */
    DeviceModel car;

    /**
     * Builds one fleet with id 7. work and task are start times in epoch seconds, and the tests
     * pass "" when none is running. currentWorkId 5 and currentTaskId 9 are the event ids that the
     * stop and update requests are expected to carry. starter is compared with this client's id to
     * decide who started the task.
     */
    static String fleet(String work, String task, String starter, String customer) {
        return "[{\"fleetId\":7,\"fleetName\":\"Taxis\",\"fleetType\":\"full\",\"workStartTime\":\"" + work
                + "\",\"currentWorkId\":5,\"taskStartTime\":\"" + task + "\",\"currentTaskId\":9,\"starterClientId\":\""
                + starter + "\",\"forms\":[{\"formType\":\"work\",\"formName\":\"Work\",\"formId\":1,\"components\":"
                + String.format(COMPONENTS, customer) + "},"
                + "{\"formType\":\"pinpoint\",\"formName\":\"Fuel\",\"formId\":2,\"components\":["
                + "{\"id\":21,\"name\":\"Litres\",\"type\":\"TextField\",\"primary\":true,\"properties\":{\"value\":\"\",\"length\":5,\"kbType\":\"numeric\"}},"
                + "{\"id\":22,\"name\":\"Where\",\"type\":\"GPS\",\"primary\":false,\"properties\":{\"value\":\"\"}}]},"
                + "{\"formType\":\"pinpoint\",\"formName\":\"Damage\",\"formId\":3,\"components\":["
                + "{\"id\":31,\"name\":\"Note\",\"type\":\"TextField\",\"primary\":false,\"properties\":{\"value\":\"\",\"length\":50,\"kbType\":\"text\"}}]}]}]";
    }

    /**
     * Keeps the server's copy, the in-memory device and the stored device on the same page, so a
     * refetch and a local reload both see it.
     */
    void fleetPage(String page) {
        server.devices.get(CODE).put("fleetpage", page);
        car.jsonList = page;
        app.deviceStore.updateDevice(car);
    }

    /** The server answers with this fleet page. */
    void serve(WorkFormView form, String page) {
        fleetPage(page);
        form.refreshView(page, false);
    }

    /**
     * The device must exist and have a page before the activity is built, because the deviceId and
     * fleetId extras are resolved when it is set up.
     */
    WorkFormView openWorkForm() {
        register();
        car = addDevice(CODE, "Car", "STATUS V:1.0");
        fleetPage(fleet("", "", "", ""));
        return Robolectric.buildActivity(WorkFormView.class, new Intent(app, WorkFormView.class)
                .putExtra("deviceId", car.deviceId).putExtra("fleetId", 7)).setup().get();
    }

    /**
     * Logged calls have the form "METHOD path body", so the space after the name keeps
     * "/startevent" from matching a longer path, and body only needs to occur somewhere in the
     * line.
     */
    boolean sent(String call, String body) {
        return server.calls.stream().anyMatch(c -> c.contains("/" + call + " ") && c.contains(body));
    }

    @Test
    public void workOnShowsTheServersTimesAndWorkOffCloses() {
        WorkFormView form = openWorkForm();
        assertEquals(View.GONE, form.findViewById(R.id.work_info).getVisibility());
        form.releaseToast();
        // Lets the form's first fleet page fetch finish before the server page changes, so only
        // the fetch that follows starting work returns the new start time.
        await(() -> server.calls.stream().anyMatch(c -> c.contains("/fleetpage")) && app.client.pendingRequests.isEmpty());
        // Work started 3720 seconds ago, which is 1 h 2 min, so the duration text is expected to
        // contain "01:02".
        String start = String.valueOf(System.currentTimeMillis() / 1000 - 3720);
        server.devices.get(CODE).put("fleetpage", fleet(start, "", "", ""));
        form.workToggle.setChecked(true);
        await(() -> sent("startevent", "\"eventType\":\"work\"") && app.client.pendingRequests.isEmpty());
        await(() -> form.findViewById(R.id.work_info).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.work_on), ((TextView) form.findViewById(R.id.work_state_text)).getText().toString());
        assertTrue(((TextView) form.findViewById(R.id.work_on_duration)).getText().toString().contains("01:02"));

        // Turning work off finishes the form at once, and the stop request carries eventId 5, the
        // page's currentWorkId.
        form.workToggle.setChecked(false);
        assertTrue(form.isFinishing());
        await(() -> sent("stopevent", "\"eventId\":5"));
    }

    @Test
    public void taskStartsOnlyWithPrimaryFieldsAndIsUpdatedAndStopped() throws Exception {
        WorkFormView form = openWorkForm();
        serve(form, fleet("1700000000", "", "", ""));
        // The primary field "Customer:" is empty, so an error dialog appears instead of a request.
        // The expected message replaces %fieldname with "Customer", without the colon that the
        // component name has.
        form.startStopButton.performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.fieldname_not_empty).replace("%fieldname", "Customer"),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(sent("startevent", "task"));

        // Each component is a row in work_form_comps, and a text field's EditText is the first
        // child of that row's edit_row.
        LinearLayout comps = form.findViewById(R.id.work_form_comps);
        ((EditText) ((ViewGroup) comps.getChildAt(0).findViewById(R.id.edit_row)).getChildAt(0)).setText("Smith");
        form.startStopButton.performClick();
        // Field values are sent keyed by component id as strings, here 11 → "Smith".
        await(() -> sent("startevent", "\"11\":\"Smith\"") && app.client.pendingRequests.isEmpty());
        // Switch 12 is expected to be sent as false even though its value in the page is true.
        assertTrue(sent("startevent", "\"12\":false"));

        // The task now runs and was started by this client, so the update button shows and the
        // stop needs no confirmation.
        serve(form, fleet("1700000000", "1700000100", app.deviceStore.getClientId(), "Smith"));
        ((EditText) ((ViewGroup) comps.getChildAt(0).findViewById(R.id.edit_row)).getChildAt(0)).setText("Jones");
        assertEquals(View.VISIBLE, form.updateTaskButton.getVisibility());
        form.updateTaskButton.performClick();
        // The update carries the edited value and eventId 9, the page's currentTaskId.
        await(() -> sent("updateevent", "\"11\":\"Jones\"") && sent("updateevent", "\"eventId\":9"));
        form.startStopButton.performClick();
        await(() -> sent("stopevent", "\"type\":\"stop\",\"eventId\":9"));

        // A task another client started is only stopped after asking.
        serve(form, fleet("1700000000", "1700000100", "CLIENT9", "Jones"));
        // Clears the log so the assertFalse below sees only calls made after the click.
        server.calls.clear();
        form.startStopButton.performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.stop_task_question), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(sent("stopevent", ""));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> sent("stopevent", "\"eventId\":9"));
    }

    @Test
    public void ticketPickedFromTheListStartsATask() throws Exception {
        WorkFormView form = openWorkForm();
        serve(form, fleet("1700000000", "", "", ""));
        form.refreshView(fleet("1700000000", "", "", ""), false);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ticket_list_comp).getVisibility());
        // The ticket list is served under "tickets/7". Its values are keyed by component id, so 13
        // fills Parcel and 11 fills Customer.
        server.devices.get(CODE).put("tickets/7", "[{\"ticketId\":40,\"firstText\":\"Airport\",\"secondText\":\"10:00\","
                + "\"thirdText\":\"2 bags\",\"description\":\"Pick up\",\"address\":\"\",\"coordinates\":\"\",\"values\":{\"13\":5,\"11\":\"Brown\"}}]");
        form.findViewById(R.id.ticket_list_comp).findViewWithTag("TicketList").performClick();
        ShadowActivity.IntentForResult list = shadowOf(form).getNextStartedActivityForResult();
        // Opening the list with fleetId -1 makes it finish at once.
        assertTrue(Robolectric.buildActivity(TicketList.class, new Intent(list.intent).putExtra("fleetId", -1)).create().get().isFinishing());
        TicketList tickets = Robolectric.buildActivity(TicketList.class, list.intent).setup().get();
        await(() -> ((LinearLayout) tickets.findViewById(R.id.tickets)).getChildCount() == 1);
        View row = ((LinearLayout) tickets.findViewById(R.id.tickets)).getChildAt(0);
        assertEquals("Airport", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        row.performClick();
        ShadowActivity.IntentForResult info = shadowOf(tickets).getNextStartedActivityForResult();
        TicketInfo ticket = Robolectric.buildActivity(TicketInfo.class, info.intent).setup().get();
        LinearLayout fields = ticket.findViewById(R.id.ticketFields);
        // The last two field rows show each component's name and the ticket's value. "Customer:
        // Brown" keeps the colon from the component name.
        assertEquals("Customer: Brown", ((TextView) fields.getChildAt(fields.getChildCount() - 1)).getText().toString());
        assertEquals("Parcel 5", ((TextView) fields.getChildAt(fields.getChildCount() - 2)).getText().toString());
        // This ticket has an empty address and empty coordinates, and the location button is
        // expected to stay hidden.
        assertEquals(View.GONE, ticket.findViewById(R.id.show_location).getVisibility());
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.start_ticket).getVisibility());
        ticket.findViewById(R.id.start_ticket).performClick();
        // Results are handed back by hand, from TicketInfo to TicketList and then from TicketList
        // to WorkFormView, because the shadows record them without delivering them.
        shadowOf(tickets).receiveResult(info.intent, shadowOf(ticket).getResultCode(), shadowOf(ticket).getResultIntent());
        assertTrue(tickets.isFinishing());
        shadowOf(form).receiveResult(list.intent, shadowOf(tickets).getResultCode(), shadowOf(tickets).getResultIntent());
        // The started task carries the ticket id and the ticket's value for field 11.
        await(() -> sent("startevent", "\"ticketId\":40") && sent("startevent", "\"11\":\"Brown\""));
    }

    @Test
    public void barcodeScanFillsItsField() {
        WorkFormView form = openWorkForm();
        serve(form, fleet("1700000000", "", "", ""));
        // The barcode field uses its component id, 13, as its view id.
        EditText barcode = form.findViewById(13);
        barcode.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        // The scan intent uses the app's own action, which the package manager resolves to the
        // ZXing capture activity.
        assertEquals("emb.remuc.android.SCAN", scan.intent.getAction());
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
                app.getPackageManager().resolveActivity(scan.intent, 0).activityInfo.name);
        // A scan result in the SCAN_RESULT extra replaces the field text.
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PKG-77"));
        assertEquals("PKG-77", ((EditText) form.findViewById(13)).getText().toString());
        // The served page has a work start time, so the work toggle is shown as on.
        assertTrue(form.workToggle.isChecked());
    }

    @Test
    public void pinpointFormSavesItsValuesAndFillsTheLocation() throws Exception {
        register();
        car = addDevice(CODE, "Car", "STATUS V:1.0");
        fleetPage(fleet("", "", "", ""));
        // A fleetId of -1 makes the pinpoint form finish during create.
        assertTrue(Robolectric.buildActivity(PinpointFormView.class, new Intent(app, PinpointFormView.class)
                .putExtra("deviceId", car.deviceId).putExtra("fleetId", -1)).create().get().isFinishing());
        PinpointFormView form = Robolectric.buildActivity(PinpointFormView.class, new Intent(app, PinpointFormView.class)
                .putExtra("deviceId", car.deviceId).putExtra("fleetId", 7)).setup().get();
        // Only the two pinpoint forms, Fuel and Damage, become pages and tabs. The work form does
        // not.
        assertEquals(2, form.swipeTab.getChildCount());
        assertEquals(2, form.tabBar.tabs.size());
        View page = form.swipeTab.getChildAt(0);
        // Save stays disabled until the primary Litres field has text.
        assertFalse(page.findViewById(R.id.save_pinpoint_event).isEnabled());
        assertEquals(View.GONE, form.progressView.getVisibility());
        LinearLayout fields = page.findViewById(R.id.pinpoint_elements);
        EditText litres = (EditText) ((ViewGroup) fields.getChildAt(0).findViewById(R.id.edit_row)).getChildAt(0);
        litres.setText("42");
        assertTrue(page.findViewById(R.id.save_pinpoint_event).isEnabled());

        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(47.5);
        fix.setLongitude(19.25);
        fix.setTime(1700000000000L);
        form.onLocationChanged(fix);
        form.onLocationChanged(fix);
        EditText where = (EditText) form.gpsFields.get(0);
        // A GPS field first shows "lat, lon". onAddressFound with index 0 then replaces that text
        // with the address.
        assertEquals("47.5, 19.25", where.getText().toString());
        form.onAddressFound(0, "Main Street 1");
        assertEquals("Main Street 1", where.getText().toString());

        page.findViewById(R.id.save_pinpoint_event).performClick();
        await(() -> sent("pinpointevent", "\"21\":\"42\"") && app.client.pendingRequests.isEmpty());
        // The saved body still carries the fix as "lat:47.5 lon:19.25" after the field shows the
        // address.
        assertTrue(sent("pinpointevent", "lat:47.5 lon:19.25"));
        assertTrue(form.isFinishing());
        assertEquals(app.getString(R.string.event_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tabsAndSwipesMoveBetweenPages() {
        register();
        car = addDevice(CODE, "Car", "STATUS V:1.0");
        fleetPage(fleet("", "", "", ""));
        PinpointFormView form = Robolectric.buildActivity(PinpointFormView.class, new Intent(app, PinpointFormView.class)
                .putExtra("deviceId", car.deviceId).putExtra("fleetId", 7)).setup().get();
        LinearLayout tabs = form.tabBar.findViewById(R.id.tab_bar_inner_layout);
        // Clicking a tab changes the page, and setPage changes the selected tab, so the two stay
        // in step in both directions.
        tabs.getChildAt(1).performClick();
        assertEquals(1, form.swipeTab.getCurrentPage());
        assertEquals(1, form.tabBar.selectedIndex);
        form.swipeTab.setPage(0, true);
        assertEquals(0, form.swipeTab.getCurrentPage());
        assertEquals(0, form.tabBar.selectedIndex);
        assertNull(form.getCurrentFocus());
    }
}
