/*
 * Shows one fleet's work form and turns the user's actions into JSON events sent to a server.
 * Views are rebuilt from a fleet JSON array, taken from the stored device record or a fresh
 * fleet-page response. Button, toggle, scan and ticket actions build event bodies from the shared
 * workForm object and enqueue them on the app's request queue, with this activity as the
 * Handler.Callback. When a start, stop or update completes, handleMessage enqueues a fleet-page
 * request, and its response goes back into refreshView. A Timer runs between onResume and onPause,
 * and so does the location client.
 */
package emb.remuc;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;


import app.data.ActivityTimerTask;
import app.data.LocationCallback;
import app.data.DeviceModel;
import app.data.FormTextWatcher;
import app.data.RemoteRequestQueue;
import app.data.RemuDatabase;
import app.data.RequestState;
import app.data.ServerRequest;
import app.data.WorkFormSelectionListener;
import app.data.WorkFormToggleListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shows the work form of a fleet.
@SuppressWarnings("ALL")
public class WorkFormView extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, Handler.Callback,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationCallback {

    /**
     * Matches the literal request code 0 used to start a scan and checked in onActivityResult;
     * ticket selection uses 1.
     */
    public static final int REQUEST_BARCODE = 0;

    /**
     * Read from the intent extras; -1 stays when no extras are passed.
     */
    public int deviceId = -1;
    public int fleetId = -1;
    /**
     * -1 means no work is running; refreshView resets this on each parse and sets it only when the
     * fleet's workStartTime is non-empty.
     */
    public int currentWorkId = -1;
    /**
     * -1 means no task is running, which onClick reads to choose between starting and stopping a
     * task, and which setComponentValue and the Switch rows also check.
     */
    public int currentTaskId = -1;
    /**
     * Epoch seconds kept as a string; an empty string means not started. updateDurations falls
     * back to these when given null.
     */
    public String workStartTime;
    public String taskStartTime;
    /**
     * Compared with the data store's client id before a stop or cancel, so a task started
     * elsewhere needs a confirming dialog.
     */
    public String starterClientId = "";
    /**
     * Holds a "components" array; each component has id, type, name, primary and properties.value.
     * Edits are written into it in place, and event bodies are built from it.
     */
    public JSONObject workForm = null;
    /**
     * Maps component id strings to display names; rebuilt on every refreshView and passed to the
     * ticket list.
     */
    public JSONObject componentNames = null;
    /**
     * Set from workForm's optional "currentTicket"; null when absent, which also hides the cancel
     * button.
     */
    public JSONObject currentTicket = null;

    public RemuDatabase dataStore = null;
    /**
     * Its jsonList keeps the last fleet JSON array; refreshView compares new responses with it and
     * rebuilds from it when passed null.
     */
    public DeviceModel fleetRecord = null;
    public RemoteRequestQueue requestSender = null;
    /**
     * Created anew in each onResume and cancelled in onPause.
     */
    public Timer refreshTimer;

    public CompoundButton workToggle = null;
    public Button startStopButton = null;
    public Button updateTaskButton = null;
    public Button cancelTaskButton = null;
    public LinearLayout workProgressLayout;
    public LinearLayout taskElementsLayout;
    public LinearLayout taskInfoLayout;
    public GoogleApiClient locationClient;

    /**
     * True when fleetType is "basic"; the update button then skips the primary-field check, and
     * refreshView hides the task timestamps and the start/stop button.
     */
    public boolean basicFleet = false;
    /**
     * Component id of the barcode field last tapped, which is also that text box's view id; saved
     * with the instance state so a scan result that arrives after recreation still reaches the
     * right component.
     */
    public int currentBarcodeCompId = -1;
    /**
     * Name of the TicketList component, passed to the ticket list screen.
     */
    public String ticketListName;

    /**
     * Order matters here: views and stores must be bound before refreshView runs, and the form is
     * either restored from saved state or rebuilt from the stored fleet JSON.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.work_form_view);

        // Get intent parameters
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deviceId = extras.getInt("deviceId");
            fleetId = extras.getInt("fleetId");
            // A negative id ends onCreate at this point, before any view or store is looked up.
            if (deviceId < 0 || fleetId < 0) return;
        }

        workToggle = findViewById(R.id.work_on_toggle);
        startStopButton = findViewById(R.id.start_stop_event_btn);
        updateTaskButton = findViewById(R.id.update_task_btn);
        cancelTaskButton = findViewById(R.id.cancel_task_btn);
        workProgressLayout = findViewById(R.id.workprogress);
        taskElementsLayout = findViewById(R.id.task_elements);
        taskInfoLayout = findViewById(R.id.task_info);

        // For current fleet name
        dataStore = ((RemucApp) getApplication()).deviceStore;
        // fleetRecord.jsonList is where refreshView looks for the fleet's forms when no server
        // response is given.
        fleetRecord = dataStore.getDevice(deviceId);
        requestSender = ((RemucApp) getApplication()).client;

        // Check if allowed to use location
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Create client for getting location
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            // Request code 1 above matches the case handled in onRequestPermissionsResult, which
            // builds this same client once permission is granted.
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            // The client is only built here; it connects in onResume and disconnects in onPause.
            locationClient = builder.build();
        }

        // Here we check if we are reactivating the form from a previous state
        if (savedInstanceState != null) { // State saved
            currentBarcodeCompId = savedInstanceState.getInt("currBarcodeCompId");
            String workFormStr = savedInstanceState.getString("workFormStr");
            try {
                // If parsing fails, workForm stays null, and refreshView then reloads it from the
                // stored fleet JSON because it is null.
                workForm = new JSONObject(workFormStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Passing true keeps the restored workForm, so edits not yet sent survive recreation;
            // only the fleet status fields are refreshed from the stored JSON.
            refreshView(null, true);
        } else {
            // A fresh start takes the work form from fleetRecord.jsonList.
            refreshView(null, false);
        }

        // Set listeners
        workToggle.setOnCheckedChangeListener(this);
        startStopButton.setOnClickListener(this);
        updateTaskButton.setOnClickListener(this);
        cancelTaskButton.setOnClickListener(this);

        ((RemucApp) getApplication()).currentActivity = this;
    } // onCreate


    /**
     * Dispatches first on the three fixed button ids, then on the tag, which marks barcode and
     * ticket list text boxes built by refreshView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_stop_event_btn) {
            // Starting a task requires every primary component to have a non-empty value; stopping
            // requires that this client started the task, or a confirmation.
            if (currentTaskId == -1) {
                // There is no task running, user wants to start one
                String emptyPrimaryField = findEmptyPrimaryField();
                // The returned name has its ':' characters removed and replaces "%fieldname" in
                // the error text.
                if (emptyPrimaryField != null) { // User has not filled in primary field
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    String message = getResources().getString(R.string.fieldname_not_empty).replace("%fieldname", emptyPrimaryField);
                                        dialogBuilder.setMessage(message);
                    dialogBuilder.setPositiveButton("Ok", null);
                                        dialogBuilder.setTitle(R.string.error);
                    Dialog dialog = dialogBuilder.create();
                    dialog.show();
                    return;
                } else {
                    // User wants to start Task
                    String eventJsonStr = buildEventJson(false, -1);
                    // The form panel is hidden and the progress shown until refreshView runs again
                    // on the fleet-page reply or on failure.
                    taskElementsLayout.setVisibility(View.GONE);
                    workProgressLayout.setVisibility(View.VISIBLE);
                    // Request type 21 carries a task event built from all current component
                    // values, with ticketId -1 since no ticket is chosen.
                    requestSender.enqueue(fleetRecord.deviceId, -1, 21, eventJsonStr, WorkFormView.this);
                    return;
                }
            } else { // There is task running
                // Check if it was started by current client
                if (!starterClientId.equals(dataStore.getClientId())) {
                    // On Yes the choice goes to WorkFormToggleListener with 0; the cancel button's
                    // dialog passes 1 instead.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                                        dialogBuilder.setTitle(R.string.task_not_started_by_you);
                    dialogBuilder.setMessage(R.string.stop_task_question);
                    dialogBuilder.setPositiveButton(R.string.yes, new WorkFormToggleListener(WorkFormView.this, 0));
                    dialogBuilder.setNegativeButton(R.string.no, null);
                    Dialog dialog = dialogBuilder.create();
                    dialog.show();
                    return;
                }
                // If task is on it was started by current client, stop it
                sendStopEvent(false);
            }
        } else if (v.getId() == R.id.update_task_btn) {
            // Basic fleets skip this primary-field check, unlike the start path above.
            String emptyPrimaryField = findEmptyPrimaryField();
            if (emptyPrimaryField != null && !basicFleet) { // User has not filled in primary field
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                String message = getResources().getString(R.string.fieldname_not_empty).replace("%fieldname", emptyPrimaryField);
                                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton("Ok", null);
                                dialogBuilder.setTitle(R.string.error);
                Dialog dialog = dialogBuilder.create();
                dialog.show();
                return;
            }
            // User wants to update task
            JSONObject eventJsonObj = new JSONObject();
            // Body keys are fleetId, eventId (the running task) and properties, which maps each
            // component id to its value: booleans for Switch, strings for others. Example:
            // components 5 (Switch, true) and 7 (TextField, "A1") give {"5":true,"7":"A1"}. If any
            // lookup throws, the trace is printed and the partly built body is still sent.
            try {
                eventJsonObj.put("fleetId", fleetId);
                eventJsonObj.put("eventId", currentTaskId);
                JSONObject propJsonObj = new JSONObject();
                JSONArray componentsArray = workForm.getJSONArray("components");
                for (int j = 0; j < componentsArray.length(); j++) { // Loop over all components
                    JSONObject compJsonObj = componentsArray.getJSONObject(j);
                    int compId = compJsonObj.getInt("id");
                    if (compJsonObj.getString("type").equals("Switch")) { // Checkbox?
                        boolean propVal = compJsonObj.getJSONObject("properties").getBoolean("value");
                        propJsonObj.put(String.valueOf(compId), propVal);
                    } else { // Any other component (these props are all string)
                        String propVal = compJsonObj.getJSONObject("properties").getString("value");
                        propJsonObj.put(String.valueOf(compId), propVal);
                    }
                }
                eventJsonObj.put("properties", propJsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String eventJsonStr = eventJsonObj.toString();
            // Update job
            taskElementsLayout.setVisibility(View.GONE);
            workProgressLayout.setVisibility(View.VISIBLE);
            // Request type 23 is the update; handleMessage re-fetches the fleet page once it
            // completes.
            requestSender.enqueue(fleetRecord.deviceId, -1, 23, eventJsonStr, WorkFormView.this);
            return;
        } else if (v.getId() == R.id.cancel_task_btn) {
            // Check if it was started by current client
            if (!starterClientId.equals(dataStore.getClientId())) {
                // Same ownership check as stopping; confirming hands WorkFormToggleListener the
                // value 1.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                                dialogBuilder.setTitle(R.string.task_not_started_by_you);
                dialogBuilder.setMessage(R.string.stop_task_question);
                dialogBuilder.setPositiveButton(R.string.yes, new WorkFormToggleListener(WorkFormView.this, 1));
                dialogBuilder.setNegativeButton(R.string.no, null);
                Dialog dialog = dialogBuilder.create();
                dialog.show();
                return;
            }
            // If task is on it was started by current client, stop it
            sendStopEvent(true);
        } else if (v.getTag().equals("Barcode")) {
            // User wants to scan qr-code
            currentBarcodeCompId = v.getId();
            // The view id is the component id set by refreshView; the scanner's answer comes back
            // with request code 0 and a "SCAN_RESULT" extra.
            Intent intent = new Intent("emb.remuc.android.SCAN");

            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } else if (v.getTag().equals("TicketList")) { // Open ticket list
            // The ticket list gets the component names and current ticket (an empty string when
            // none) and returns the chosen ticket under "ticket" with request code 1.
            Intent intent = new Intent(this, TicketList.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("fleetId", fleetId);
            intent.putExtra("ticketListName", ticketListName);
            intent.putExtra("compNames", componentNames.toString());
            String ticketJSON = currentTicket != null ? currentTicket.toString() : "";
            intent.putExtra("currentTicket", ticketJSON);
            boolean hasActiveEvent = (currentTaskId != -1);
            intent.putExtra("hasActiveEvent", hasActiveEvent);
            startActivityForResult(intent, 1);
        }

    } // onClick


    // Called when stopping the activity. Save current form state.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save current form
        savedInstanceState.putString("workFormStr", workForm.toString());
        // The whole form, with unsent edits, is saved as JSON text so onCreate can restore it.
        savedInstanceState.putInt("currBarcodeCompId", currentBarcodeCompId);

        super.onSaveInstanceState(savedInstanceState);
    } // onSaveInstanceState


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scan result is written only when a barcode field was tapped first; a cancelled scan
        // changes nothing.
        if (requestCode == 0) { // Barcode scan
            if (resultCode == RESULT_OK) {
                if (currentBarcodeCompId != -1) {
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    // The value is stored in workForm first; refreshView with true then rebuilds
                    // the rows from that kept form so the text box shows it.
                    setComponentValue(currentBarcodeCompId, contents);
                    refreshView(null, true);
                }
            }
        } else if (requestCode == 1) { // Ticket selection
            // A chosen ticket both fills the form and starts a task at once.
            if (resultCode == RESULT_OK) {
                // Set work form values based on the selected ticket and start a task for it
                String ticketStr = intent.getStringExtra("ticket");
                // Update all ticket list component values based on current ticket
                try {
                    // This local shadows the currentTicket field, which keeps its old value until
                    // refreshView reads it from workForm.
                    JSONObject currentTicket = new JSONObject(ticketStr);
                    // Each key of "values" is a component id string; values are copied as they
                    // are, so booleans stay booleans. Example:
                    // {"values":{"12":"ABC"},"ticketId":4} sets component 12 to "ABC" and sends a
                    // task event with ticketId 4.
                    Iterator<String> currCompIdXIt = currentTicket.getJSONObject("values").keys();
                    while (currCompIdXIt.hasNext()) {
                        String currCompIdX = currCompIdXIt.next();
                        Object currCompValue = currentTicket.getJSONObject("values").get(currCompIdX);
                        setComponentValue(Integer.parseInt(currCompIdX), currCompValue);
                    }
                    int ticketId = currentTicket.getInt("ticketId");
                    String eventJsonStr = buildEventJson(false, ticketId);
                    taskElementsLayout.setVisibility(View.GONE);
                    workProgressLayout.setVisibility(View.VISIBLE);
                    requestSender.enqueue(fleetRecord.deviceId, -1, 21, eventJsonStr, WorkFormView.this);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    } // onActivityResult


    /**
     * Returns true for any non-null message, including states it does not act on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Handle request state updates
        if (msg == null) {
            return false;
        }
        ServerRequest request = (ServerRequest) msg.obj;
        RequestState currentState = request.state;
        // refreshView with null and false rebuilds from the stored fleet JSON, replacing workForm
        // with the stored form, so unsent edits are dropped and the progress layout is hidden
        // again.
        if (currentState == RequestState.EVENT_REQ_FAILED) {
            refreshView(null, false);
        } else if (currentState == RequestState.START_EVENT_COMPLETE) {
            // Each completed start, stop or update is followed by a type 20 request with an empty
            // body, which re-fetches the fleet page.
            requestSender.enqueue(fleetRecord.deviceId, -1, 20, "", this);
        } else if (currentState == RequestState.STOP_EVENT_COMPLETE) {
            requestSender.enqueue(fleetRecord.deviceId, -1, 20, "", this);
        } else if (currentState == RequestState.UPDATE_EVENT_COMPLETE) {
            requestSender.enqueue(fleetRecord.deviceId, -1, 20, "", this);
        } else if (currentState == RequestState.FLEETPAGE_COMPLETE) {
            // Update fields with current, start/stop event etc. related to this fleet
            refreshView(request.response, false);
        }
        return true;
    }


    // The timed refresh: asks the server for the fleet page again.
    public void releaseToast() {
        // Same type 20 request with an empty body that handleMessage sends after each completed
        // event.
        requestSender.enqueue(fleetRecord.deviceId, -1, 20, "", this);
    }

    // Connected to Google Play services, request location updates
    @Override
    public void onConnected(Bundle dataBundle) {
        // Updates arrive at onLocationChanged, which ignores them.
        LocationRequest request = LocationRequest.create();
        // High accuracy is requested; updates go to onLocationChanged on this activity.
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, request, this);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    // The connection to Google Play services has been interrupted.
    @Override
    public void onConnectionSuspended(int cause) {
    }

    // Connecting to Google Play services failed.
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onAddressFound(int destinationId, String address) {
        throw null;
    }


    /**
     * Handles both the work toggle and the form checkboxes tagged "formCb". refreshView detaches
     * this listener from the toggle while calling setChecked, so only user changes send work
     * events.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.work_on_toggle) {
            TextView stateView = findViewById(R.id.work_state_text);
            if (isChecked) {
                // A work start sends eventType "work" with an empty properties object, using the
                // same request type 21 as task starts.
                workProgressLayout.setVisibility(View.VISIBLE);
                stateView.setText(getResources().getString(R.string.work_on));
                // New work on event
                String eventJsonStr = buildEventJson(true, -1);
                // Send new work on event
                requestSender.enqueue(fleetRecord.deviceId, -1, 21, eventJsonStr, WorkFormView.this);
            } else {
                stateView.setText(getResources().getString(R.string.work_off));
                // buildStopJson with true uses currentWorkId as eventId and type "stop".
                String eventJsonStr = buildStopJson(true, false); // Work off
                // Stop old work
                requestSender.enqueue(fleetRecord.deviceId, -1, 22, eventJsonStr, WorkFormView.this); // 22 is request type stop
                // The screen closes right after enqueuing, without waiting for the stop's reply.
                finish();
            }
        } else if (buttonView.getTag().equals("formCb")) {
            // The component id comes from the keyed tag set in refreshView, and the value is
            // stored as a boolean.
            setComponentValue((Integer) buttonView.getTag(R.id.fleet_component_id), isChecked);
        } // checkbox

    } // onCheckedChanged


    // Go through the work form structure (JSON) and find component with given id and set its value
    public void setComponentValue(int destinationId, Object value) {
        // Every component with a matching id is updated; a missing "components" array or a
        // component without a "value" ends the loop with the trace printed.
        try {
            JSONArray componentsArray = workForm.getJSONArray("components");
            for (int i = 0; i < componentsArray.length(); i++) {
                JSONObject compJsonObj = componentsArray.getJSONObject(i);
                if (compJsonObj.getInt("id") == destinationId) {
                    JSONObject propObj = compJsonObj.getJSONObject("properties");
                    // The update button appears only when a task runs, the component is not GPS
                    // and the value differs. A Boolean never equals the String from getString, so
                    // a checkbox change always counts as a change: "true" against Boolean.TRUE
                    // still shows the button.
                    if (!propObj.getString("value").equals(value) && !compJsonObj.getString("type").equals("GPS")
                            && currentTaskId != -1) updateTaskButton.setVisibility(View.VISIBLE);
                    // Replaces the value in workForm itself, which buildEventJson and the update
                    // button later read.
                    propObj.put("value", value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Stop the current task, used both to stop and cancel task (taskCanceled is true)
    public void sendStopEvent(boolean taskCanceled) {
        // buildStopJson with false always targets currentTaskId; cancelTask turns the type into
        // "cancel".
        String stopJsonStr = buildStopJson(false, taskCanceled);

        // Stop old job
        taskElementsLayout.setVisibility(View.GONE);
        workProgressLayout.setVisibility(View.VISIBLE);
        // Request type 22 is the stop; handleMessage re-fetches the fleet page once it completes.
        requestSender.enqueue(fleetRecord.deviceId, -1, 22, stopJsonStr, WorkFormView.this);
    } // sendStopEvent


    // Create a new event JSON object, either work or task
    public String buildEventJson(boolean isWorkEvent, long ticketId) {
        // ticketId is -1 when no ticket is involved. Work events carry an empty properties object;
        // task events map every component id to its value. Example: fleet 3, task with component 9
        // (TextField, "x"), ticket 4 gives
        // {"fleetId":3,"ticketId":4,"eventType":"task","properties":{"9":"x"}}.
        JSONObject eventJsonObj = new JSONObject();
        try {
            eventJsonObj.put("fleetId", fleetId);
            eventJsonObj.put("ticketId", ticketId);
            JSONObject propJsonObj = new JSONObject();
            if (isWorkEvent) {
                eventJsonObj.put("eventType", "work");
            } else {
                eventJsonObj.put("eventType", "task");
                JSONArray componentsArray = workForm.getJSONArray("components");
                for (int j = 0; j < componentsArray.length(); j++) { // Loop over all components
                    JSONObject compJsonObj = componentsArray.getJSONObject(j);
                    int compId = compJsonObj.getInt("id");
                    if (compJsonObj.getString("type").equals("Switch")) { // Checkbox?
                        boolean propVal = compJsonObj.getJSONObject("properties").getBoolean("value");
                        propJsonObj.put(String.valueOf(compId), propVal);
                    } else { // Any other component (these props are all string)
                        String propVal = compJsonObj.getJSONObject("properties").getString("value");
                        propJsonObj.put(String.valueOf(compId), propVal);
                    }
                }
            }
            eventJsonObj.put("properties", propJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventJsonObj.toString(); // eventJsonStr
    } // buildEventJson


    // Create a new stop JSON object, either work or task; stops the current work if closeCurrTask is true
    public String buildStopJson(boolean closeCurrTask, boolean cancelTask) {
        // With closeCurrTask true, cancelTask is not read. Example: buildStopJson(false, true)
        // with fleetId 3 and task 88 gives {"fleetId":3,"type":"cancel","eventId":88}.
        JSONObject eventJsonObj = new JSONObject();
        try {
            eventJsonObj.put("fleetId", fleetId);
            eventJsonObj.put("type", "stop");
            if (closeCurrTask) eventJsonObj.put("eventId", currentWorkId);
            else {
                eventJsonObj.put("eventId", currentTaskId);
                // put replaces the earlier "stop", so a cancel body has one type key.
                if (cancelTask) eventJsonObj.put("type", "cancel");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventJsonObj.toString(); // eventJsonStr
    } // buildStopJson


    // Find an empty field that has been set as primary
    public String findEmptyPrimaryField() {
        // Verify that current form does not contain any empty fields marked as primary
        try {
            // Returns the first empty primary component in array order. Every component needs a
            // "primary" key: a missing one throws, the trace is printed and null is returned, as
            // if nothing were empty.
            JSONArray componentsArray = workForm.getJSONArray("components");
            for (int i = 0; i < componentsArray.length(); i++) {
                boolean primary = componentsArray.getJSONObject(i).getBoolean("primary");
                // Only an empty string counts as empty. The name has every ':' removed, so "Order
                // no:" becomes "Order no".
                if (primary && componentsArray.getJSONObject(i).getJSONObject("properties").getString("value").length() <= 0)
                    return componentsArray.getJSONObject(i).getString("name").replace(":", ""); // Found empty primary field, return field name (which may have a ":" at the end)
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null; // No primary fields are empty
    } // findEmptyPrimaryField


    /**
     * Rebuilds the whole form from fleet JSON: fleetFormsStr is a fresh server response, or null
     * to use the stored fleetRecord.jsonList. When stateRestoreOnly is true, a workForm already
     * restored from saved state is kept and only the status fields are refreshed. If the fleetId
     * is not found in the array, the status fields keep their previous values.
     */
    public void refreshView(String fleetFormsStr, boolean stateRestoreOnly) {
        // Disable the toggle listener while the view is rebuilt
        workToggle.setOnCheckedChangeListener(null);
        // The fixed ticket list row is hidden and shown again only if the form has a TicketList
        // component, or restored on the no-change return below.
        View ticketListComponent = findViewById(R.id.ticket_list_comp);
        int ticketListVisibility = ticketListComponent.getVisibility();
        ticketListComponent.setVisibility(View.GONE);
        workProgressLayout.setVisibility(View.GONE);

        try {
            JSONArray fleetsArray;
            // The new response is stored in fleetRecord.jsonList before parsing, so later
            // refreshes with null use it.
            if (fleetFormsStr != null) { // Try to update fleet forms
                // A response identical to the stored one returns here, before the rest runs. The
                // progress layout stays hidden; the ticket list row and the listener come back.
                if (fleetFormsStr.equals(fleetRecord.jsonList)) { // No change
                    ticketListComponent.setVisibility(ticketListVisibility);
                    workToggle.setOnCheckedChangeListener(this);
                    return;
                }
                fleetRecord.jsonList = fleetFormsStr;
                fleetsArray = new JSONArray(fleetFormsStr);
            } else fleetsArray = new JSONArray(fleetRecord.jsonList);
            // If no fleet matches fleetId, the ids, title, toggle and times keep their previous
            // values, and workForm stays as it was.
            for (int i = 0; i < fleetsArray.length(); i++) {
                JSONObject fleetJsonObj = fleetsArray.getJSONObject(i);
                if (fleetJsonObj.getInt("fleetId") == fleetId) {

                    setTitle(" " + fleetJsonObj.getString("fleetName"));
                    // A non-empty start time string means running; the ids are read only in that
                    // case.
                    boolean workOn = fleetJsonObj.getString("workStartTime").length() > 0;
                    boolean taskOn = fleetJsonObj.getString("taskStartTime").length() > 0;
                    currentWorkId = -1;
                    currentTaskId = -1;
                    starterClientId = fleetJsonObj.getString("starterClientId");
                    basicFleet = fleetJsonObj.getString("fleetType").equals("basic");

                    // Only the "on" text is set here; the "off" text is set in onCheckedChanged.
                    if (workOn) {
                        currentWorkId = fleetJsonObj.getInt("currentWorkId");
                        TextView stateView = findViewById(R.id.work_state_text);
                        stateView.setText(getResources().getString(R.string.work_on));
                    }
                    if (taskOn) {
                        currentTaskId = fleetJsonObj.getInt("currentTaskId");
                        startStopButton.setText(getResources().getString(R.string.stop_task));
                    } else {
                        startStopButton.setText(getResources().getString(R.string.start_task));
                    }

                    workStartTime = fleetJsonObj.getString("workStartTime");
                    taskStartTime = fleetJsonObj.getString("taskStartTime");
                    updateDurations(workStartTime, taskStartTime);
                    // The toggle listener is detached at this point, so this does not send a work
                    // event.
                    workToggle.setChecked(workOn);

                    // The form is replaced unless a restored form is being kept; if several forms
                    // have formType "work", the last one wins.
                    if ((!stateRestoreOnly || (workForm == null))) {
                        JSONArray formsArray = fleetJsonObj.getJSONArray("forms");
                        for (int j = 0; j < formsArray.length(); j++) { // Loop over all forms
                            JSONObject formsObj = formsArray.getJSONObject(j);
                            if (formsObj.getString("formType").equals("work")) {
                                workForm = formsObj;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View workElRow;
        LinearLayout targetLv;
        targetLv = findViewById(R.id.work_form_comps);
        // Rows are rebuilt from scratch on every refresh, which is why edits must already be in
        // workForm.
        targetLv.removeAllViews();

        // Loop through the elements of the form and add them to the layout
        try {
            JSONArray componentsArray = workForm.getJSONArray("components");

            // Get current ticket (if any)
            try {
                // "currentTicket" is optional; its absence is caught and read as no ticket.
                currentTicket = workForm.getJSONObject("currentTicket");
            } catch (JSONException e) {
                currentTicket = null;
            }

            componentNames = new JSONObject();
            for (int i = 0; i < componentsArray.length(); i++) {
                JSONObject compJsonObj = componentsArray.getJSONObject(i);

                // Build component names list
                componentNames.put(String.valueOf(compJsonObj.getInt("id")), compJsonObj.getString("name"));

                // Get component type
                String compType = compJsonObj.getString("type");

                // Get properties
                JSONObject propsJsonObj = compJsonObj.getJSONObject("properties");

                // Rows are inflated without being attached; a TicketList component reuses the
                // fixed ticket_list_comp view instead, which is never added to the list.
                workElRow = inflater.inflate(R.layout.fleet_form_row, targetLv, false);
                if (compType.equals("TicketList")) {
                    ticketListComponent.setVisibility(View.VISIBLE);
                    workElRow = ticketListComponent;
                }
                TextView titleTV = workElRow.findViewById(R.id.title_text);
                titleTV.setText(compJsonObj.getString("name"));

                LinearLayout elementLayout = workElRow.findViewById(R.id.edit_row);
                if (compType.equals("TextField")) {
                    EditText lv = new EditText(this);
                    String value = propsJsonObj.getString("value");
                    lv.setText(value);
                    int maxLength = propsJsonObj.getInt("length");
                    // Caps the text at the component's "length" property; a numeric kbType allows
                    // signed decimals.
                    lv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    String kbType = propsJsonObj.getString("kbType");
                    lv.setInputType(kbType.equals("numeric")
                            ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            : InputType.TYPE_CLASS_TEXT);
                    lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    elementLayout.addView(lv);
                    lv.setSingleLine();
                    lv.setTag(R.id.fleet_component_id, compJsonObj.getInt("id"));
                    // The watcher is added after setText, so the initial value is not reported as
                    // an edit.
                    lv.addTextChangedListener(new FormTextWatcher(this, lv, 1));
                } else if (compType.equals("DropDownList")) {
                    Spinner spinner = new Spinner(this);
                    JSONArray valuesJsonArray = propsJsonObj.getJSONArray("values");
                    List<String> spinnerArray = new ArrayList<>();
                    // Stays -1 when the stored value matches none of the options.
                    int selectedValuePos = -1;
                    for (int svi = 0; svi < valuesJsonArray.length(); svi++) {
                        spinnerArray.add(valuesJsonArray.getString(svi));
                        if (valuesJsonArray.getString(svi).equals(propsJsonObj.getString("value")))
                            selectedValuePos = svi;
                    }
                    // A non-empty value that is not one of the options is shown in a text field.
                    // Example: options ["A","B"] and value "C" hide the spinner, show "C" in the
                    // edit field and use the overflow icon.
                    boolean addNewValue = false;
                    // If selectedValuePos is -1, this means value does not match anything, but
                    // it should, so set flag
                    if ((selectedValuePos == -1) && !propsJsonObj.getString("value").equals(""))
                        addNewValue = true;
                    // With userInput, the spinner, a hidden text field and an edit button share
                    // one row, and the button swaps the first two.
                    if (propsJsonObj.getBoolean("userInput")) { // User may add custom values, so we need to add an edit field
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        elementLayout.addView(spinner);
                        // setTag(Object) and setTag(int, Object) use separate slots, so the
                        // "dropdown" tag that the edit button's lambda looks for survives the
                        // keyed id tag.
                        spinner.setTag("dropdown"); // Set combobox flag
                        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        spinner.setTag(R.id.fleet_component_id, compJsonObj.getInt("id"));
                        spinner.setVisibility(addNewValue ? View.GONE : View.VISIBLE);
                        if (selectedValuePos != -1) spinner.setSelection(selectedValuePos);
                        // Both spinner variants use WorkFormSelectionListener; this one passes 0,
                        // the fixed-options variant 1.
                        spinner.setOnItemSelectedListener(new WorkFormSelectionListener(this, 0));

                        // Now add an edit field we can start with hidden
                        EditText editTV = new EditText(this);
                        editTV.setText("");
                        editTV.setInputType(InputType.TYPE_CLASS_TEXT);
                        editTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                        elementLayout.addView(editTV);
                        editTV.setVisibility(addNewValue ? View.VISIBLE : View.GONE);
                        if (addNewValue)
                            editTV.setText(propsJsonObj.getString("value")); // Set text if not predefined value
                        editTV.setTag("editable");
                        editTV.setTag(R.id.fleet_component_id, compJsonObj.getInt("id"));
                        editTV.addTextChangedListener(new FormTextWatcher(this, editTV, 1));

                        // An edit button next to the drop down
                        ImageView editIV = new ImageView(this);
                        editIV.setTag("editBtn");
                        editIV.setImageResource(addNewValue ? R.drawable.ic_menu_moreoverflow_normal_holo_dark : android.R.drawable.ic_menu_edit);
                        // Finds its siblings by tag in the shared parent row and hides itself once
                        // the text field is showing.
                        editIV.setOnClickListener(view -> {
                            // Swaps the drop down for the text field
                            ViewGroup viewGroup = (ViewGroup) view.getParent();
                            viewGroup.findViewWithTag("dropdown").setVisibility(View.GONE);
                            viewGroup.findViewWithTag("editable").setVisibility(View.VISIBLE);
                            view.setVisibility(View.GONE);
                        });
                        elementLayout.addView(editIV);
                    } else { // Only the predefined values allowed
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);
                        elementLayout.addView(spinner);
                        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                        spinner.setTag(R.id.fleet_component_id, compJsonObj.getInt("id"));
                        if (selectedValuePos != -1) spinner.setSelection(selectedValuePos);
                        spinner.setOnItemSelectedListener(new WorkFormSelectionListener(this, 1));
                    }

                } else if (compType.equals("Switch")) {
                    // The checkbox goes in the title row; the weighted empty view fills the space
                    // so the box sits at the right end.
                    LinearLayout titleLayout = workElRow.findViewById(R.id.title_row);
                    // Add a view to the title row to make the check box appear to the right
                    View divView = new View(this);
                    divView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    titleLayout.addView(divView);
                    CheckBox cb = new CheckBox(this);
                    // With a task running, the checkbox shows the task's stored value; otherwise
                    // it starts from defaultValue, which is also stored as the value to send. The
                    // listener is attached after setChecked.
                    if (currentTaskId != -1) {
                        cb.setChecked(propsJsonObj.getBoolean("value")); // Use current task value
                    } else {
                        cb.setChecked(propsJsonObj.getBoolean("defaultValue")); // Use default value
                        propsJsonObj.put("value", propsJsonObj.getBoolean("defaultValue"));
                    }
                    titleLayout.addView(cb);
                    cb.setTag("formCb"); // Set checkbox flag
                    cb.setTag(R.id.fleet_component_id, compJsonObj.getInt("id"));
                    // Attached after setChecked, so setting the initial state does not call
                    // setComponentValue.
                    cb.setOnCheckedChangeListener(this);
                } else if (compType.equals("NFC")) {
                    // NFC and GPS components get no row, yet they stay in componentNames and are
                    // still sent in event properties.
                    continue;
                } else if (compType.equals("GPS")) {
                    continue;
                } else if (compType.equals("Barcode")) {
                    EditText txtBox = new EditText(this);
                    txtBox.setText(propsJsonObj.getString("value"));
                    txtBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    txtBox.setTag("Barcode");
                    // The component id becomes the view id, which onClick stores as
                    // currentBarcodeCompId.
                    txtBox.setId(compJsonObj.getInt("id"));
                    txtBox.setSingleLine();
                    txtBox.setHint(R.string.read_qrcode);
                    // Not focusable, so a tap goes to onClick and starts a scan instead of opening
                    // the keyboard.
                    txtBox.setFocusable(false);
                    elementLayout.addView(txtBox);
                    txtBox.setOnClickListener(this);
                } else if (compType.equals("TicketList")) { // Ticket List
                    // The fixed view is reused on every refresh, so its old text box is removed
                    // before a new one is added.
                    elementLayout.removeAllViews();
                    // Set the local name in order to use later when adding new tickets
                    ticketListName = compJsonObj.getString("name");
                    EditText txtBox = new EditText(this);
                    // Shows the ticket's "firstText"; the box is left empty when there is no
                    // ticket.
                    if (currentTicket != null) txtBox.setText(currentTicket.getString("firstText"));
                    txtBox.setTag("TicketList");
                    txtBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    txtBox.setSingleLine();
                    txtBox.setHint(getResources().getString(R.string.click_to_select_ticket));
                    txtBox.setFocusable(false);
                    txtBox.setOnClickListener(this);
                    elementLayout.addView(txtBox);
                    // The fixed view is already in the layout, so it is not added to the rebuilt
                    // list.
                    continue;
                }
                targetLv.addView(workElRow);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get the (simple) work form (visible if toggle button is down)
        final LinearLayout workInfoLayout = findViewById(R.id.work_info);
        // Reflects setChecked(workOn) above, or the earlier state if the fleet was not found.
        if (workToggle.isChecked()) {
            workInfoLayout.setVisibility(View.VISIBLE);
            taskElementsLayout.setVisibility(View.VISIBLE);
            if (basicFleet) {
                // Hide elements that are unused in basic fleet
                taskInfoLayout.setVisibility(View.GONE); // Time stamps for start of task and duration
                startStopButton.setVisibility(View.GONE); // Start stop task button
            }
        } else {
            workInfoLayout.setVisibility(View.GONE);
            taskElementsLayout.setVisibility(View.GONE);
        }

        // Show/hide cancel job button
        if (currentTicket != null)
            cancelTaskButton.setVisibility(View.VISIBLE);
        else
            cancelTaskButton.setVisibility(View.GONE);

        // Re-enable listeners
        workToggle.setOnCheckedChangeListener(this);
        // The update button is shown again once the form is changed
        updateTaskButton.setVisibility(View.GONE);
    } // refreshView


    // Update the view containing timestamp and duration of last work on start
    public void updateDurations(String workStartTimeStr, String taskStartTimeStr) {
        // Given strings are used only when both are non-null. An empty start time clears its time
        // and duration texts. Example: now 1,000,000 s, start 900,000 s gives 100,000 s, that is
        // 1666 min: 1 day, then 226 min as 3 h 46 min, shown as "1:03:46".
        String startTimeStr = null;
        String duration = null;
        String processedWorkStartTime;
        String processedTaskStartTime;
        if ((workStartTimeStr != null) && (taskStartTimeStr != null)) {
            processedWorkStartTime = workStartTimeStr;
            processedTaskStartTime = taskStartTimeStr;
        } else { // Fall back to the last stored start times
            processedWorkStartTime = workStartTime;
            processedTaskStartTime = taskStartTime;
        }

        // getTimeInMillis is the same instant in any zone, so UTC does not change the difference;
        // the start time is formatted in the default zone and locale.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        DateFormat df = DateFormat.getDateTimeInstance();
        // A non-empty start time must parse as a long; a NumberFormatException from parseLong is
        // not caught here.
        if (processedWorkStartTime.length() > 0) {
            // Holds seconds at first; a start time in the future gives 0, shown as "00:00".
            long totMins = (now.getTimeInMillis() / 1000 - Long.parseLong(processedWorkStartTime));
            if (totMins < 0) totMins = 0;
            totMins /= 60;
            long totDays = totMins / (60 * 24);
            totMins -= totDays * 60 * 24;
            long totHours = totMins / 60;
            totMins -= totHours * 60;
            String minStr = totMins < 10 ? "0" + totMins : "" + totMins;
            String hourStr = totHours < 10 ? "0" + totHours : "" + totHours;
            String dayStr = totDays > 0 ? totDays + ":" : "";
            duration = dayStr + hourStr + ":" + minStr;
            startTimeStr = df.format(new Date(Long.parseLong(processedWorkStartTime) * 1000));
        }

        TextView timeView = findViewById(R.id.work_on_time);
        String timeStr = startTimeStr != null ? getResources().getString(R.string.addTimerPage_Time) + ": " + startTimeStr : "";
        timeView.setText(timeStr);

        timeView = findViewById(R.id.work_on_duration);
        String durationStr = duration != null ? getResources().getString(R.string.duration) + ": " + duration : "";
        timeView.setText(durationStr);


        // Cleared so an empty task start time blanks the task texts instead of repeating the work
        // values.
        duration = null;
        startTimeStr = null;
        if (processedTaskStartTime.length() > 0) {
            long totMins = (now.getTimeInMillis() / 1000 - Long.parseLong(processedTaskStartTime));
            if (totMins < 0) totMins = 0;
            totMins /= 60;
            long totDays = totMins / (60 * 24);
            totMins -= totDays * 60 * 24;
            long totHours = totMins / 60;
            totMins -= totHours * 60;
            String minStr = totMins < 10 ? "0" + totMins : "" + totMins;
            String hourStr = totHours < 10 ? "0" + totHours : "" + totHours;
            String dayStr = totDays > 0 ? totDays + ":" : "";
            duration = dayStr + hourStr + ":" + minStr;
            startTimeStr = df.format(new Date(Long.parseLong(processedTaskStartTime) * 1000));
        }

        timeView = findViewById(R.id.task_time);

        timeStr = startTimeStr != null ? getResources().getString(R.string.addTimerPage_Time) + ": " + startTimeStr : "";
        timeView.setText(timeStr);

        timeView = findViewById(R.id.task_duration);
        durationStr = duration != null ? getResources().getString(R.string.duration) + ": " + duration : "";
        timeView.setText(durationStr);
    } // updateDurations


    @Override
    public void onPause() {
        // Disconnects location and stops the periodic refresh while the screen is not in front.
        if (locationClient != null) locationClient.disconnect();
        if (refreshTimer != null) {
            // A cancelled Timer cannot schedule again, so onResume creates a new one.
            refreshTimer.cancel();
            refreshTimer.purge();
        }
        ((RemucApp) getApplication()).currentActivity = null;
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // locationClient is null until permission is granted; onRequestPermissionsResult then
        // builds and connects it.
        if (locationClient != null) locationClient.connect();

        refreshTimer = new Timer();
        // First run after 10 seconds, then every 30 seconds, until onPause cancels the timer.
        refreshTimer.scheduleAtFixedRate(new ActivityTimerTask(this, 3), 10000, 30000);
    }


    /**
     * Case 1 matches the request made in onCreate; the client is connected here because onResume
     * ran while it was still null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Create client for getting location
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                    builder.addApi(LocationServices.API);
                    builder.addConnectionCallbacks(this);
                    builder.addOnConnectionFailedListener(this);
                    locationClient = builder.build();
                    locationClient.connect();
                }
                return;
            }
        }
    } // onRequestPermissionsResult

} // WorkFormView
