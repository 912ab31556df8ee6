/*
 * Creates the shared application objects: the device database, the request queue pointed at the
 * server address from resources, the alarm notification channel and one reused toast. It also
 * turns stored schedule JSON into TimerData, rotating repeat-day bits by the day offset between
 * UTC and local time. Activities reach these objects by casting getApplication().
 */
package emb.remuc;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.DeviceModel;
import app.data.RemuDatabase;
import app.data.RemoteRequestQueue;
import app.data.SelectionState;
import app.data.TimerButton;
import app.data.TimerData;

public class RemucApp extends Application {
	public RemuDatabase deviceStore = null;
	public DeviceModel selectedDevice = null;
	public RemoteRequestQueue client = null;
	public Toast toast = null;
	
	public AppCompatActivity currentActivity = null;
		
	@Override
	public final void onCreate() {
		super.onCreate();
		deviceStore = new RemuDatabase(getApplicationContext());
		client = new RemoteRequestQueue(getApplicationContext());
		client.baseUrl = getResources().getString(R.string.server);
		// Notifications of alarms, messages and association requests go to this channel.
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("alarms", getString(R.string.alarms), NotificationManager.IMPORTANCE_HIGH));
		// A stored client id with an empty secret leads to a request of type 2 with no data and no
		// callback.
		if (deviceStore.getClientId().length() > 0 && deviceStore.getSecret().length() == 0)
			client.enqueue(-1, -1, 2, "", null);
	}

	/**
	 * Returns the widgetId of the first widget whose deviceId matches, or -1 for a null device, no
	 * widgets, or no match.
	 */
	public final int getDeviceIndex(DeviceModel device) {
		if (device == null)
			return -1;
		ArrayList<SelectionState> allWidgets = deviceStore.getWidgets();
		if (allWidgets == null || allWidgets.size() <= 0)
			return -1;
		
		for (SelectionState state : allWidgets) {
			if (state.deviceId == device.deviceId)
				return state.widgetId;
		}
		return -1;
	}
	
	/**
	 * Returns null for null or empty text, otherwise one TimerData per array entry. Each is linked
	 * to the control whose outputName, after its first space, equals "output", or to -1 when none
	 * matches.
	 */
	public final ArrayList<TimerData> parseSchedules(int deviceId, String msg) throws JSONException  {
		if (msg == null || msg.length() < 1)
			return null;
		
		JSONArray arr = new JSONArray(msg);
		ArrayList<TimerData> retVal = new ArrayList<TimerData>();
		TimerData curr = null;
		
		DeviceModel device = deviceStore.getDevice(deviceId);
		ArrayList<TimerButton> controls = deviceStore.getControls(device);
		int index = -1;
		for (int i=0; i<arr.length(); i++) {
			JSONObject tmp = arr.getJSONObject(i);
			String output = tmp.getString("output");
			int rpt = tmp.getInt("repeat");
			String type = tmp.getString("type");
			
			TimerButton control = null;
			for (int j=0; j<controls.size(); j++) {
				String cmd = controls.get(j).outputName;
				// With no space, indexOf gives -1 and substring(0) keeps the whole name; "3
				// Heater" becomes "Heater".
				cmd = cmd.substring(cmd.indexOf(" ") + 1);
				if (cmd.compareTo(output) == 0) {
					control = controls.get(j);
					break;
				}
			}

			Calendar alarmTime = Calendar.getInstance();
			if (control == null)
				curr = new TimerData(index, -1);
			else
				curr = new TimerData(index, control.controlId);
			
			int time;
			if (type.equals("simple")) {
				curr.departureMode = 0;
				int interval = tmp.getInt("start");
				time = interval;

				int duration = tmp.getInt("duration");
				int hours = 0, minutes = 0;
				// Duration is in seconds: 5400 gives 1 hour and (5400 % 3600) / 60 = 30 minutes;
				// 1800 gives 0 hours and 30 minutes.
				hours = duration / 3600;
				if (hours > 0)
					minutes = (duration % 3600) / 60;
				else
					minutes = duration / 60;
				
				alarmTime.set(0, 0, 0, hours, minutes, 0);
				curr.duration = alarmTime.getTime();
			} else {
				curr.departureMode = 1;
				int departureTime = tmp.getInt("departure");
				time = departureTime;
				curr.maxDuration = tmp.getInt("maxDuration");
				curr.comfortLevel = tmp.getInt("comfortLevel");
			}
			
			// Start and departure are minutes after UTC midnight, so 450 gives 7:30 UTC, and
			// alarmTime then holds that instant in local time.
			int hour = time / 60;
			int minute = time % 60;
			
			TimeZone utctime = TimeZone.getTimeZone("UTC");
			Calendar utc = Calendar.getInstance(utctime);
			utc.set(Calendar.HOUR_OF_DAY, hour);
			utc.set(Calendar.MINUTE, minute);
			
			alarmTime.setTime(utc.getTime());
			curr.alarmTime = alarmTime.getTime();
			// If the local day is later than the UTC day, the 7 day bits rotate left, e.g. 0x40
			// becomes 0x80 and then 0x01. If it is earlier, they rotate right, bit 0 moving to bit
			// 6. After that one more left rotation always follows, e.g. 0x01 becomes 0x02.
			if (alarmTime.get(Calendar.DAY_OF_YEAR) > utc.get(Calendar.DAY_OF_YEAR)) {
				rpt = rpt << 1;
				if ((rpt & 0x80) == 0x80) {
					rpt |= 0x1;
					rpt = rpt & ~0x80;
				}
			} else if (alarmTime.get(Calendar.DAY_OF_YEAR) < utc.get(Calendar.DAY_OF_YEAR)) {
				if ((rpt & 0x1) == 0x1) {
					rpt |= 0x80;
				}
				rpt = rpt >> 1;
			}
			rpt = rpt << 1;
			if ((rpt & 0x80) == 0x80) {
				rpt |= 0x1;
				rpt = rpt & ~0x80;
			}
			curr.repeatDays = (byte) rpt;
			
			if (tmp.has("location")) {
				JSONObject location = tmp.getJSONObject("location");
				double lat = location.getDouble("lat");
				double lon = location.getDouble("lon");
				curr.latitude = lat;
				curr.longitude = lon;
			}
			retVal.add(curr);
		}
		return retVal;
	}

	/**
	 * One Toast is kept and reused, so a new message replaces the text being shown instead of
	 * queueing another toast.
	 */
	public final void showToast(String toast) {
		if (this.toast == null)
			this.toast = Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG);
		else
			this.toast.setText(toast);
		this.toast.show();
	}
}
