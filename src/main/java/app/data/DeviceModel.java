/*
 * Holds the client-side state of one remote device and keeps it in step with server replies and
 * the local database. Plain response text, such as STATUS or GPS lines, is posted through
 * postMessage to a main-thread handler and parsed in dispatchResponse, which updates fields,
 * stored controls and device columns. ServerRequest replies arrive in handleMessage and drive the
 * schedule sync, control creation and the activation state. requestRefresh and setAllowed queue
 * new requests on the shared RemoteRequestQueue with this model as callback, and every dispatched
 * response ends by notifying observers so views can redraw from the public fields.
 */
package app.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import emb.remuc.R;
import emb.remuc.Remuc;
import emb.remuc.RemucApp;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers get the model itself from dispatchResponse, RequestState.STATUS_COMPLETE from
 * handleMessage state ordinal 8, and null from every other notifyObservers call.
 */
public final class DeviceModel extends Observable implements Handler.Callback, LocationCallback {

	public final Context context;
	public final RemuDatabase database;
	public final RemoteRequestQueue server;

	/**
	 * Built on the main looper in the constructor; each message carries response text under the
	 * key "msg" and is fed to dispatchResponse.
	 */
	public final Handler handler;

	public String number;
	public String deviceName;
	public int deviceId;
    public boolean confirmRequired;
    public boolean associating;
    public String assocInfo;
	/**
	 * JSON array text counted by countJsonArray; an empty string counts as zero elements.
	 */
	public String jsonList;
	public int commType;
	public String code;
	/**
	 * Starts at 0; handleMessage maps server replies onto the values 1 to 8 and saves each change
	 * through updateDeviceTimeout.
	 */
	public int activationState;

	public String locationText;

	// overall status
	public String checkId;
	/**
	 * Last status text as space-separated KEY:VALUE tokens; configureOutput and findStatusValue
	 * read it, so it must be set before configureOutput runs.
	 */
	public String statusLine;
	public String temperature;
	public String voltage;

	// location data
	public int gpsState;
	/**
	 * Created on the first changed GPS position and reused for later ones.
	 */
	public ReverseGeocodeTask locationTask;
	public double latitude;
	public double longitude;
	/**
	 * UTC time of the last fix, null until a GPS message carries both TIME and DATE; getStateKey
	 * writes "0" while it is null.
	 */
	public Calendar timestamp;

	// sim information
	public String simInfo;
	/**
	 * Stays -1 until a "sim_activation_ongoing" reply supplies a value.
	 */
	public long simTime;

	public boolean syncPending;
    public boolean premium;
    public boolean allowed;

    /**
     * The context's application object must be a RemucApp, because the model takes its store and
     * request queue from it instead of creating its own.
     */
    public DeviceModel(Context context) {
		number = "";
		deviceName = "";
		deviceId = 0;
        confirmRequired = false;
    	associating = false;
    	assocInfo = "";
		jsonList = "";
		commType = -1;
		code = "";
		checkId = "";
		// Shows "-" until a status line carries a T2 token.
		temperature = "-";
		
		gpsState = 0;
		latitude = 0d;
		longitude = 0d;
		locationText = "";
		timestamp = null;

		allowed = false;
		
		simInfo = "";
		simTime = -1;
		syncPending = false;
		voltage = "";
        premium = false;

		this.context = context;
		// The lambda reads the text stored under "msg", the same key postMessage and
		// dispatchResponse use, and returns true so the message counts as handled.
		handler = new Handler(Looper.getMainLooper(), msg -> {
			dispatchResponse(this, msg.getData().getString("msg"));
			return true;
		});
		RemucApp app = (RemucApp) context.getApplicationContext();
		database = app.deviceStore;
		server = app.client;
		activationState = 0;
	}

	/**
	 * Chooses the branch by the prefix of the text: STATUS, ASSOCDONE or GPS. Text with any other
	 * prefix changes no field, yet observers are still notified with the model.
	 */
	public static void dispatchResponse(DeviceModel model, String data) {
		RemuDatabase db = model.database;

		if (data.startsWith("STATUS")) {
            // On premium devices a request of type 19 is queued with every status line, before the
            // status is parsed.
            if (model.premium) model.server.enqueue(model.deviceId, -1, 19, "", model);
			// complete is true here, so a SHOWOA token may also create, update or delete the OUT A
			// control.
			model.parseStatus(data, true);

			// Each space-separated token is matched to a stored control: the text before the first
			// colon, e.g. "OUT1" from "OUT1:ON", is used as a prefix for Action.str, and only the
			// first matching row is read.
			ArrayList<String> items = new ArrayList<>(Arrays.asList(data.split(" ")));
			for (String item : items) {
				TimerButton button = null;
				String outId = item.split(":")[0];
				String query = "SELECT * FROM Control INNER JOIN State ON (State.controlId = Control.id) INNER JOIN Action ON (Action.stateId = State.id) WHERE Control.deviceId = "
						+ model.deviceId + " AND Action.str LIKE ?";
				Cursor c = db.db.rawQuery(query, new String[] { outId + "%" });
				if (c != null) {
					if (c.moveToFirst()) {
						button = db.readControl(model, c);
					}
					if (!c.isClosed()) 
						c.close();
				}
				if (button != null) {
					if (outId.startsWith("OUT")) {
						// The key keeps only the fourth character of the id: "OUT1" gives
						// "O1ONTIME" and "OUTH" gives "OHONTIME".
						String keyStart = "O" + outId.substring(3, 4) + "ONTIME";
						long targetTime = -1;
						if (data.contains(keyStart)) {
							// The key is eight characters, so +9 also skips one separator: in
							// "O1ONTIME:360" the value starts at "360" and runs to the next space
							// or to the end of the text.
							int timeIndex = data.indexOf(keyStart) + 9;
							int timeEndIndex = data.indexOf(" ", timeIndex);
							if (timeEndIndex < 0) timeEndIndex = data.length();
							targetTime = Long.valueOf(data.substring(timeIndex, timeEndIndex));
						}
						// A target time of -1 is passed when the status line holds no ON-time
						// entry for this output.
						button.setTargetTime(true, targetTime);
					}

					// The button gets only its own token, e.g. "OUT1:ON", through its handler with
					// what 0.
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putString("msg", item);
					msg.setData(b);
					msg.what = 0;
					button.handler.sendMessage(msg);
				}
			}

			// The status line and temperature set by parseStatus are saved in two separate
			// updates, to the device columns at index 16 and 10.
			ContentValues values = new ContentValues();
			values.put(RemuDatabase.deviceColumns[16], model.statusLine);
			db.updateDeviceValues(model.deviceId, values);
			
			values = new ContentValues();
			values.put(RemuDatabase.deviceColumns[10], model.temperature);
			db.updateDeviceValues(model.deviceId, values);
		}
		else if (data.startsWith("ASSOCDONE")) {
			// Ending association clears the info text before the model is handed to
			// updateAssocData.
			model.associating = false;
			model.assocInfo = "";
			db.updateAssocData(model);
		}
		else if (data.startsWith("GPS")) {
			//example: GPS TIME:hhmmss DATE:ddMMyy GPSSTATE:ON POSITION:lat,lon

			String[] items = data.split(" ");
			// Only tokens with exactly one colon enter the map, so a token like "TIME:12:00:00" is
			// dropped; a later duplicate key replaces an earlier one.
			HashMap<String, String> itemsMap = new HashMap<>();
			for (String item : items) {
				String[] itemSplit = item.split(":");
				if (itemSplit.length == 2) {
					itemsMap.put(itemSplit[0], itemSplit[1]);
				}
			}
			
			// Position and time are read only when GPSSTATE is present; an unknown state value
			// leaves gpsState as it was but still lets the position through.
			if (itemsMap.containsKey("GPSSTATE")) {
				String state = itemsMap.get("GPSSTATE");
				if (state.compareTo("OFF") == 0) {
					model.gpsState = 0;
				}
				else if (state.compareTo("ON") == 0) {
					model.gpsState = 1;
				}
				else if (state.compareTo("DISABLED") == 0) {
					model.gpsState = 2;
				}
				else if (state.compareTo("WAITING_FOR_LOCATION") == 0) {
					model.gpsState = 3;
				}
			
				if (itemsMap.containsKey("POSITION")) {
					// POSITION is "lat,lon", e.g. "48.1,11.5" gives latitude 48.1 and longitude
					// 11.5.
					String[] coords = itemsMap.get("POSITION").split(",");
					Double lat = Double.valueOf(coords[0]);
					Double lon = Double.valueOf(coords[1]);
					// Only a changed position empties the place name, saves the state key and
					// starts a reverse geocode; its result arrives later in onAddressFound, which
					// saves the key again with the found text.
					if ((model.latitude != lat) || (model.longitude != lon)) {
						model.locationText = "";

						ContentValues values = new ContentValues();
						values.put(RemuDatabase.deviceColumns[18], model.getStateKey());
						db.updateDeviceValues(model.deviceId, values);

						// The task is created once and reused for later positions.
						if (model.locationTask == null) {
                            model.locationTask = new ReverseGeocodeTask(model.context, model);
                        }
						model.locationTask.execute(lat, lon);
					}
					// Coordinates are stored after the comparison, so the next GPS message is
					// compared against these.
					model.latitude = lat;
					model.longitude = lon;
			
					if (itemsMap.containsKey("TIME") && itemsMap.containsKey("DATE")) {
						String time = itemsMap.get("TIME");
						String date = itemsMap.get("DATE");
						// DATE and TIME are joined as "ddMMyy HHmmss" and read as UTC, and the
						// resulting Calendar is also kept in UTC.
						DateFormat format = new SimpleDateFormat("ddMMyy HHmmss");
						format.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date converted = null;
						try {
							converted = format.parse(date + " " + time);
						} 
						catch (ParseException e) {
							e.printStackTrace();
						}
						Calendar calendarTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calendarTime.setTime(converted);
						model.timestamp = calendarTime;
				
						// Saved again so the stored key holds the new fix time.
						ContentValues values = new ContentValues();
						values.put(RemuDatabase.deviceColumns[18], model.getStateKey());
						db.updateDeviceValues(model.deviceId, values);
					}
				}
			}
		}

		model.setChanged();
		model.notifyObservers(model);
	}

	/**
	 * Builds a three-state control for an output id such as "1", "H" or "A". State 1 (on) sends
	 * "OUT <id> OFF", state 0 (off) sends "OUT <id> ON", and state 2 is added as the last entry.
	 * Each of the first two states also carries the status token that reports it, e.g. "OUTH:OFF"
	 * for state 0, with suppressPrimary 1.
	 */
	public final void configureOutput(String outputId, String displayName, TimerButton button) {
		button.mode = 0;
		
		ControlBlock block = new ControlBlock();
		ControlBlock offBlock = new ControlBlock();
		block.state = 1;
		offBlock.state = 0;
		button.addEntry(block);
		button.addEntry(offBlock);
		
		TimerMessage onMsg = new TimerMessage();
		TimerMessage offNotMsg = new TimerMessage();
		TimerMessage offMsg = new TimerMessage();
		TimerMessage onNotMsg = new TimerMessage();
		String outCmdId = "OUT" + outputId;
		String outCmdTxt = "OUT " + outputId;
		
		// Off is the default; the first token with the id "OUT<id>" decides, and only "ON" selects
		// the on state, e.g. statusLine "STATUS OUT1:ON" with id "1" selects state 1.
		button.selectEntry(offBlock, false);
		String[] commands = statusLine.split(" ");
		for (String cmd : commands) {
			String[] cmdSplit = cmd.split(":");
			if (!cmdSplit[0].equals(outCmdId))
				continue;
			
			if (cmdSplit[1].equals("ON")) {
				button.selectEntry(block, false);
			}
			
			break;
		}
		// The output name, e.g. "OUT A", is what parseStatus searches for to find the alarm
		// control.
		button.setOutputName(outCmdTxt);
		button.name = displayName;
        onMsg.text = outCmdTxt + " ON";
        onMsg.suppressPrimary = 0;
        offNotMsg.text = outCmdId + ":OFF";
        offNotMsg.suppressPrimary = 1;
        offMsg.text = outCmdTxt + " OFF";
        offMsg.suppressPrimary = 0;
        onNotMsg.text = outCmdId + ":ON";
        onNotMsg.suppressPrimary = 1;

		offBlock.firstAction = onMsg;
		offBlock.addAction(offNotMsg);
		block.firstAction = offMsg;
		block.addAction(onNotMsg);
		ControlBlock endBlock = new ControlBlock();
		endBlock.state = 2;
		// The links form a cycle: next goes on to off, off to state 2 and state 2 to on; prev goes
		// on to off, off to on and state 2 to off.
		block.nextState = offBlock;
		block.prevState = offBlock;
		offBlock.nextState = endBlock;
		offBlock.prevState = block;
		endBlock.nextState = block;
		endBlock.prevState = offBlock;
		button.addEntry(endBlock);
	}

	/**
	 * Computes a CRC-16 over the UTF-8 bytes of code, one bit at a time from the most significant
	 * bit, with polynomial 0x1021 and start value 0xFFFF. The result is four lowercase hex digits,
	 * e.g. 0x0A3F gives "0a3f"; "" is returned only when UTF-8 encoding is unavailable.
	 */
	public final String crc16() {
		int crc = 0xFFFF; 
		int b;
		
		byte[] bytes;
		try {
			bytes = code.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}

		for (byte aByte : bytes) {
			for (int i = 0; i < 8; i++) {
				// b is the current input bit; the polynomial is applied only when it differs from
				// the bit shifted out of the top.
				b = (((aByte >> (7 - i)) & 1) == 1) ? 1 : 0;
				
				int topBit = ((crc >> 15) & 1) == 1 ? 1 : 0;
				crc <<= 1;
				if ((b ^ topBit) != 0)
					crc ^= 0x1021;
				// Masking keeps crc at 16 bits after each left shift.
				crc &= 0xffff;
			}
		}

		return String.format("%04x", crc);
	}

	public final String getCheckId() {
		return checkId;
	}

	/**
	 * Returns 0 for an empty jsonList or for text that is not a JSON array, otherwise the number
	 * of elements.
	 */
	public final int countJsonArray() {
		if (jsonList.length() == 0) return 0;
		try {
			JSONArray array = new JSONArray(jsonList);
			return array.length();
		} catch (JSONException e) { e.printStackTrace(); }
		return 0;
	}

	/**
	 * The request id is not used; the found text becomes locationText and the state key is saved
	 * at device column 18 so the stored key includes the place name.
	 */
	@Override
	public final void onAddressFound(int id, String result) {
		locationText = result;

		ContentValues values = new ContentValues();
		values.put(RemuDatabase.deviceColumns[18], getStateKey());
		database.updateDeviceValues(deviceId, values);	
	}
	
	/**
	 * Builds a key from the gps state, the coordinates, the location text and
	 * the time of the last fix ("0" if there is none).
	 */
	public final String getStateKey() {
		// For gpsState 1 at 48.1, 11.5 with no place name and no fix time the key is
		// "1|48.1|11.5||0"; a fix time is written in epoch milliseconds.
		StringBuilder keyString = new StringBuilder();
		
		keyString.append(gpsState);
		keyString.append("|");
		keyString.append(latitude);
		keyString.append("|");
		keyString.append(longitude);
		keyString.append("|");
		
		keyString.append(locationText);
		keyString.append("|");

		if (timestamp != null) {
			keyString.append(timestamp.getTimeInMillis());
		}
		else {
			keyString.append("0");
		}

		return keyString.toString();
	}

    public final String getCode() {
		return code;
	}

	// ########## INTERFACE Callback ################################################################

	@Override
	public final boolean handleMessage(Message msg) {
		// Handles a finished ServerRequest carried in msg.obj and returns false in every case, so
		// the Handler's own handleMessage still runs. A request of type 11 without a state is a
		// schedule reply; any request with a state is dispatched on the ordinal of that state.
		ServerRequest req = (ServerRequest) msg.obj;
		
		if (req == null) return false;

		int requestType = req.requestType;
		Context context = this.context;
		RemuDatabase db = this.database;
		
		if ((requestType == 11) && (req.state == null)) {
			
			// ********** query schedules ***********
			
			String serverData = req.response;

			// Every stored timer of this device's controls is first marked unchecked; parsed
			// timers that match are written back checked below, so afterwards the unchecked ones
			// are those no parsed timer matched.
			ArrayList<Integer> controlIds = new ArrayList<>();
			ArrayList<TimerButton> controls = db.getControls(this);
			for (int control = 0; control < controls.size(); control++) {
				int controlId = controls.get(control).controlId;
				controlIds.add(controlId);
				//reset the checked flag of the stored timers
				ArrayList<TimerData> timers = db.getTimers(controlId);
				for (int timer = 0; timer < timers.size(); timer++) {
					TimerData timerData = timers.get(timer);
					timerData.checked = false;
					db.updateTimer(timerData.key, timerData);
				}
			}
			
			RemucApp app = (RemucApp) context.getApplicationContext();
			ArrayList<TimerData> parsedTimers = null;
			try {
				// If the reply cannot be parsed, no timer is added or updated and all stored
				// timers stay unchecked.
				parsedTimers = app.parseSchedules(deviceId, serverData);
			} catch (JSONException e) {
				//schedules could not be parsed, nothing to update
			}
			if (parsedTimers != null) {
				for (int timer = 0; timer < parsedTimers.size(); timer++) {
					
					TimerData newTimer = parsedTimers.get(timer);
					// Timers for unknown controls are skipped.
					int controlId = newTimer.controlId;
					
					if (!controlIds.contains(controlId)) 
						continue;
					
					// Each known parsed timer is saved with checked set, either over the first
					// matching stored timer or as a new row.
					newTimer.checked = true;
					ArrayList<TimerData> dbTimers = db.getTimers(controlId);
					boolean updating = false;
					for (int dbTimer = 0; dbTimer < dbTimers.size(); dbTimer++) {
						TimerData dbTimerData = dbTimers.get(dbTimer);
						// A stored timer matches on mode, repeat days and alarm hour and minute;
						// mode 0 also compares the duration hour and minute. A match keeps the
						// stored key and, when coordinates are equal, the stored location name.
						if ((dbTimerData.departureMode == newTimer.departureMode) && (dbTimerData.repeatDays == newTimer.repeatDays)) {
							// Times are compared by hour and minute in the default time zone,
							// ignoring seconds and date; e.g. in mode 0, alarms at 07:30 with
							// durations 1:00 and 1:15 do not match, and the next stored timer is
							// tried.
							Calendar oldTimer = Calendar.getInstance();
							oldTimer.setTime(dbTimerData.alarmTime);
							Calendar newTimerCalendar = Calendar.getInstance();
							newTimerCalendar.setTime(newTimer.alarmTime);
							if ((oldTimer.get(Calendar.HOUR_OF_DAY) == newTimerCalendar.get(Calendar.HOUR_OF_DAY)) && (oldTimer.get(Calendar.MINUTE) == newTimerCalendar.get(Calendar.MINUTE))) {
								if (newTimer.departureMode == 0) {
									oldTimer.setTime(dbTimerData.duration);
									newTimerCalendar.setTime(newTimer.duration);
									if ((oldTimer.get(Calendar.HOUR_OF_DAY) != newTimerCalendar.get(Calendar.HOUR_OF_DAY)) || (oldTimer.get(Calendar.MINUTE) != newTimerCalendar.get(Calendar.MINUTE))) {
										continue;
									}
								}
								
								updating = true;
								newTimer.key = dbTimerData.key;
								if ((newTimer.getLatitude() != null) && (newTimer.getLongitude() != null) && (dbTimerData.getLatitude() != null) && (dbTimerData.getLongitude() != null)) {
									if (newTimer.getLatitude().equals(dbTimerData.getLatitude()) && newTimer.getLongitude().equals(dbTimerData.getLongitude())) {
										newTimer.locationName = dbTimerData.locationName;
									}
								}
								db.updateTimer(newTimer.key, newTimer);
								break;
							}
						}
					}
					if (!updating) {
						db.insertTimer(controlId, newTimer);
					}
				}
			}
		}
		else if (req.state != null) {

			// ********** other callbacks ***********

			switch (req.state.ordinal()) {

			case 7 : // status line with the outputs, creates the heater control
				statusLine = req.response;
				// A status line with an "OUTH:" token puts the heater on output H, otherwise on
				// output 1.
				boolean useOA = statusLine.contains("OUTH:");

				//below, the heater is created
				TimerButton button = new TimerButton(this, context, R.drawable.warming_on, 1);
				if (useOA) {
					configureOutput("H", context.getResources().getString(R.string.heater), button);
				}
				else {
					configureOutput("1", context.getResources().getString(R.string.heater), button);
				}

				// The new control is saved and observers are told; then the reply goes to
				// ServerReplyTask with the device code, and the refresh queues request types 15,
				// 20 and 11.
				db.insertControl(deviceId, button);
				setChanged(); notifyObservers();

                new ServerReplyTask().execute(code, req.response, context);
                requestRefresh(-1, "AFTER_CREATION");
				break;

			case 12 : // premium when the value is at least 600
                premium = Integer.valueOf(req.response) >= 600;
				//below, database is updated so the app knows about it next time.
				ContentValues values = new ContentValues();
                // Stored as 1 or 0 in device column 20.
                if (premium) {
                    values.put(RemuDatabase.deviceColumns[20], 1);
                }
				else {
					values.put(RemuDatabase.deviceColumns[20], 0);
				}
				db.updateDeviceValues(deviceId, values);
				break;

			case 3 : // activation state reported by the server
				String response = req.response;
				// "none" keeps the SIM activation states 6, 7 and 8 and queues request type 5
				// instead; from any other state it moves to 4.
				if (response.equals("none")) {
					if (activationState != 6 && activationState != 7 && activationState != 8) {
						activationState = 4;
						db.updateDeviceTimeout(this);
					}
					else {
						server.enqueue(deviceId, -1, 5, "", this);
					}
				}
				else if (response.equals("body required")) {
					activationState = 3;
					db.updateDeviceTimeout(this);
				}
				else if (response.equals("pending")) {
					activationState = 2;
					db.updateDeviceTimeout(this);
				}
				else if (response.equals("sim_activation_needed")) {
					activationState = 6;
					db.updateDeviceTimeout(this);
				}
				else if (response.startsWith("sim_activation_ongoing")) {
					// The reply carries two more space-separated values, e.g.
					// "sim_activation_ongoing 120 X" sets simTime to 120 and simInfo to "X".
					String[] simInfos = response.split(" ");
					simTime = Long.parseLong(simInfos[1]);
					simInfo = simInfos[2];
					activationState = 7;
					db.updateDeviceTimeout(this);
				}
				else if (response.startsWith("sim_activated")) {
					activationState = 8;
					db.updateDeviceTimeout(this);
				}
				else if (activationState != 1) {
					activationState = 1;
					db.updateDeviceTimeout(this);
					server.enqueue(deviceId, -1, 12, "", this);
				}
				break;

			// This state ordinal and the next one both lead to activation state 5.
			case 4 :
				activationState = 5;
				db.updateDeviceTimeout(this);
				break;
			
			case 5 : 
				activationState = 5;
				db.updateDeviceTimeout(this);
				break;

			case 6 :
				// Only state 1 falls back to 4; other states are left as they are.
				if (activationState == 1) {
					activationState = 4;
					db.updateDeviceTimeout(this);
				}
				break;
				
			// Observers receive RequestState.STATUS_COMPLETE as the argument instead of null.
			case 8 :
				setChanged(); 
				notifyObservers(RequestState.STATUS_COMPLETE);
				break;

			case 22 : // request failed, revert the allowed flag
                String errorText = context.getResources().getString(R.string.connection_error);
                RemucApp application = (RemucApp) context.getApplicationContext();
                application.showToast(errorText);
                // The flag is negated rather than reloaded; setAllowed assigns it before queuing
                // its request, so this reverses that one change.
                allowed = !allowed;
                setChanged(); notifyObservers();
				break;

			case 20 :
                try {
                    JSONObject answer = new JSONObject(req.response);
                    // If the reply has no boolean "allow", the flag keeps its value, yet observers
                    // are still notified.
                    allowed = answer.getBoolean("allow");
                } catch (JSONException ex) {
                	ex.printStackTrace();
                }
                setChanged(); notifyObservers();
				break;

			default :
				break;
			}
		}

		return false;
	}

	/**
	 * Returns the text between the first and second colon of the first token starting with "key:",
	 * e.g. key "V" in "STATUS V:12.6 T2:21" gives "12.6". Returns null when statusLine is null or
	 * empty or no token matches; the colon in the prefix keeps "V" from matching "V2:".
	 */
	public final String findStatusValue(String key) {
		if ((statusLine != null) && (statusLine.length() > 0)) {
			String[] elems = statusLine.split(" ");
			for (String elem : elems) {
				if (elem.startsWith(key+":")) {
					String[] entry = elem.split(":");
					return entry[1];
				}
			}
		}
		return null;
	}
	
	/**
	 * Hands response text to the main-thread handler, so dispatchResponse runs on the main looper
	 * whatever thread calls this.
	 */
	public final void postMessage(String message) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("msg", message);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Chooses the request types from the prefix of data: STATUS queues 4, 15, 20, 11 and 19; GPS
	 * queues 15; FLEETPAGE queues 20; AFTER_CREATION queues 15, 20 and 11. FORCE_STATUS first sets
	 * each control's timeout to 0 and saves it, then queues 4. Any other text becomes the body of
	 * a type 6 request with the caller's handle; the prefixed cases pass -1.
	 */
	public final void requestRefresh(int hndl, String data) {
		if (data.startsWith("STATUS")) {
			server.enqueue(deviceId, -1, 4, "", this);
			server.enqueue(deviceId, -1, 15, "", this);
            server.enqueue(deviceId, -1, 20, "", this);
            server.enqueue(deviceId, -1, 11, "", this);
            server.enqueue(deviceId, -1, 19, "", this);
		}
		else if (data.startsWith("GPS")) {
			server.enqueue(deviceId, -1, 15, "", this);
		}
        else if (data.startsWith("FLEETPAGE")) {
            server.enqueue(deviceId, -1, 20, "", this);
        }
		else if (data.startsWith("AFTER_CREATION")) {
			server.enqueue(deviceId, -1, 15, "", this);
            server.enqueue(deviceId, -1, 20, "", this);
			server.enqueue(deviceId, -1, 11, "", this);
		}
		else if (data.startsWith("FORCE_STATUS")) {
			RemuDatabase db = this.database;

			ArrayList<TimerButton> buttons = db.getControls(this);
			for (int b = 0; b < buttons.size(); b++) {
				TimerButton button = buttons.get(b);
				button.scheduleTimeout(0L);
				db.updateControl(button);
			}
			
			server.enqueue(deviceId, -1, 4, "", this);
		}
		else {
			server.enqueue(deviceId, hndl, 6, data, this);
		}
	}
	
	/**
	 * Stores data as statusLine even when it is null or empty, then reads V: into voltage and T2:
	 * into temperature, e.g. "V:12.6" gives "12.6". Only when complete is set does a SHOWOA token
	 * also sync the OUT A alarm control and its notification.
	 */
	public final void parseStatus(String data, boolean complete) {
		statusLine = data;

		String[] groups = null;

		if (data != null && data.length() > 0) {
			groups = data.split(" ");
			for (String grp : groups) {
				if (grp.startsWith("V:")) {
					voltage = grp.substring(grp.indexOf(':') + 1);
				}
				else if (grp.startsWith("T2:")) {
					temperature = grp.substring(grp.indexOf(':') + 1);
				}
				else if (complete && grp.startsWith("SHOWOA:")) {
					//below, oa state is read out
					String oaVal = grp.substring(grp.indexOf(':') + 1);

					RemuDatabase db = this.database;
					ArrayList<TimerButton> buttons = db.getControls(this);
					TimerButton oaButton = null;
					for (int i = 0; i < buttons.size(); i++) {
                        // The alarm control is found by the output name that configureOutput("A",
                        // ...) gives it.
                        if (buttons.get(i).outputName.equals("OUT A")) {
                            oaButton = buttons.get(i);
                            break;
                        }
					}

					// NO removes the alarm control if there is one; CONF maps to state 1, ALARM to
					// 2 and any other value to 0.
					if (oaVal.equals("NO")) {
						//below, oa button is deleted
						if (oaButton != null) {
							db.deleteControl(oaButton);
						}
					}
					else {
						int alarmState = 0;
						if (oaVal.equals("CONF")) {
							alarmState = 1;
						}
						else if (oaVal.equals("ALARM")) {
							alarmState = 2;
						}
						boolean triggered = (alarmState == 2) ? true : false;

						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
						// Notification 3 is cancelled for every SHOWOA value except NO and posted
						// again only for ALARM, so a later non-alarm report removes it.
						nm.cancel(3);
						if (triggered) {
							String title = deviceName + " - " + context.getResources().getString(R.string.alarm_triggered) + "!";
							NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarms");
							builder.setSmallIcon(R.drawable.notification_icon);
							builder.setContentTitle("Remuc");
							builder.setContentText(title);
							builder.setAutoCancel(true);
							builder.setPriority(NotificationCompat.PRIORITY_HIGH);
							builder.setDefaults(NotificationCompat.DEFAULT_ALL);
							
							Intent resultIntent = new Intent(context, Remuc.class);
						
							// This ensures that navigating backward from the Activity leads out of your application to the Home screen.
							ArrayList<Intent> stack = new ArrayList<>();
							ComponentName parentName = new ComponentName(context, Remuc.class);
							// insertAt is 0, so each parent found while walking up the
							// parent-activity metadata goes in front and the outermost parent ends
							// up first.
							int insertAt = stack.size();
						    // Adds the back stack for the Intent (but not the Intent itself)
							try {
								for (Intent parent = NavUtils.getParentActivityIntent(context, parentName); parent != null; parent = NavUtils.getParentActivityIntent(context, parent.getComponent())) {
									stack.add(insertAt, parent);
								}
							} catch (PackageManager.NameNotFoundException e) {
								Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
								throw new IllegalArgumentException(e);
							}

						    // Adds the Intent that starts the Activity to the top of the stack
						    stack.add(resultIntent);
						    
						    int flag = PendingIntent.FLAG_UPDATE_CURRENT;
					        // From Android 12 a PendingIntent must declare its mutability, so
					        // FLAG_MUTABLE is added there.
					        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					        	flag |= PendingIntent.FLAG_MUTABLE;
					        }

							if (stack.isEmpty()) {
								throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
							}
							Intent[] intents = stack.toArray(new Intent[0]);
							// Only the first intent starts a new task on top of home; the rest
							// stack above it, with the Remuc intent last.
							intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
					        
					        PendingIntent resultPendingIntent = PendingIntent.getActivities(context, 0, intents, flag, null);
							builder.setContentIntent(resultPendingIntent);

							nm.notify(3, builder.build());
						}

						// An existing control only takes the new toggle state; otherwise a new
						// alarm control is built on output A and inserted with that state.
						if (oaButton != null) {
							oaButton.toggleState = alarmState;
							db.updateControl(oaButton);
						}
						else {
							//below, the oa button is initialized
							oaButton = new TimerButton(this, context, R.drawable.alarm_on, 1);
							configureOutput("A", context.getResources().getString(R.string.alarms), oaButton);
							oaButton.toggleState = alarmState;

							db.insertControl(deviceId, oaButton);
						}
					}
				}
			}
		}
	}

    /**
     * Saves the flag as 1 or 0 in device column 21 as well as in the field.
     */
    public final void setConfirmRequired(boolean confirmState) {
	    confirmRequired = confirmState;

	    RemuDatabase db = database;

	    ContentValues values = new ContentValues();
        if (confirmRequired) {
            values.put(RemuDatabase.deviceColumns[21], 1);
        }
		else {
			values.put(RemuDatabase.deviceColumns[21], 0);
        }
		db.updateDeviceValues(deviceId, values);
    }

    /**
     * Sets the local flag at once and queues request type 27 with a JSON body such as
     * {"allow":true}; the reply is not awaited here.
     */
    public final void setAllowed(boolean active) {
        allowed = active;

        JSONObject json = new JSONObject();
        try {
			json.put("allow", active);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        server.enqueue(deviceId, -1, 27, json.toString(), this);
    }
}
