package emb.remuc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.DeviceModel;
import app.data.RemuDatabase;
import app.data.TimerButton;
import app.data.TimerData;
import app.data.TimerListAdapter;
import emb.remuc.configure.TimerConfView;

/**
 * The timers of one control: lists them, opens TimerConfView to add or edit one and sends the
 * checked ones to the device.
 */
public class TimerView extends AppCompatActivity {
	public RemuDatabase database = null;
	public TimerListAdapter adapter = null;
	public DateFormat timeFormat = null;
	public DeviceModel device = null;
	public TimerButton control = null;
	public final ArrayList<TimerData> timers = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_view);
		database = ((RemucApp) getApplication()).deviceStore;
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		device = database.getDevice(getIntent().getIntExtra("deviceId", -1));
		control = database.getControl(device, getIntent().getIntExtra("controlId", -1));
		setTitle(" " + getString(R.string.timers_for) + " " + control.name);
		adapter = new TimerListAdapter(this, this, timers);
		ListView list = findViewById(R.id.timer_list);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			startActivityForResult(confIntent().putExtra("controlTimerIndex", position), 0);
			return true;
		});
		findViewById(R.id.timer_add).setOnClickListener(v -> startActivityForResult(confIntent().putExtra("new", true), 0));
		loadTimers();
	}

	public Intent confIntent() {
		return new Intent(this, TimerConfView.class).putExtra("deviceId", device.deviceId)
				.putExtra("controlId", control.controlId).putExtra("OUTA", control.outputName.equals("OUT A"));
	}

	public void loadTimers() {
		timers.clear();
		timers.addAll(database.getTimers(control.controlId));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 2)
			database.deleteTimer(timers.get(data.getIntExtra("currentTimerId", -1)).key);
		else if (resultCode != 1)
			return;
		loadTimers();
		try {
			sendTimersToDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the checked timers of this control in the form RemucApp.parseSchedules reads: times
	 * in minutes after midnight UTC, durations in seconds, the repeat mask in UTC days with
	 * Monday as bit 0.
	 */
	public void sendTimersToDevice() throws JSONException {
		JSONArray arr = new JSONArray();
		for (TimerData timer : timers) {
			if (!timer.checked)
				continue;
			JSONObject json = new JSONObject();
			json.put("output", control.outputName.substring(control.outputName.indexOf(" ") + 1));
			Calendar local = Calendar.getInstance();
			Calendar alarm = Calendar.getInstance();
			alarm.setTime(timer.alarmTime);
			local.set(Calendar.HOUR_OF_DAY, alarm.get(Calendar.HOUR_OF_DAY));
			local.set(Calendar.MINUTE, alarm.get(Calendar.MINUTE));
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			utc.setTimeInMillis(local.getTimeInMillis());
			int minutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
			int rpt = rotate(timer.repeatDays, -1);
			if (local.get(Calendar.DAY_OF_YEAR) > utc.get(Calendar.DAY_OF_YEAR))
				rpt = rotate(rpt, -1);
			else if (local.get(Calendar.DAY_OF_YEAR) < utc.get(Calendar.DAY_OF_YEAR))
				rpt = rotate(rpt, 1);
			json.put("repeat", rpt);
			if (timer.departureMode == 0) {
				json.put("type", "simple");
				json.put("start", minutes);
				Calendar duration = Calendar.getInstance();
				duration.setTime(timer.duration);
				json.put("duration", duration.get(Calendar.HOUR_OF_DAY) * 3600 + duration.get(Calendar.MINUTE) * 60);
			} else {
				json.put("type", "smart");
				json.put("departure", minutes);
				json.put("maxDuration", timer.maxDuration);
				json.put("comfortLevel", timer.comfortLevel);
			}
			if (timer.getLatitude() != null && timer.getLongitude() != null)
				json.put("location", new JSONObject().put("lat", timer.latitude).put("lon", timer.longitude));
			arr.put(json);
		}
		device.server.enqueue(device.deviceId, -1, 10, arr.toString(), device);
	}

	// Rotates the seven day bits by one place: 1 towards later days, -1 towards earlier ones.
	public static int rotate(int days, int direction) {
		days &= 0x7f;
		return (direction > 0 ? (days << 1) | (days >> 6) : (days >> 1) | ((days & 1) << 6)) & 0x7f;
	}
}
