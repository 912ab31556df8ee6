package emb.remuc.configure;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.data.DeviceModel;
import app.data.RemuDatabase;
import app.data.TimerButton;

import emb.remuc.RemucApp;
import emb.remuc.RemucWidget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses what a new home-screen widget shows: a device with its first three controls, or the
 * work switch of one of a device's fleets.
 */
public class WidgetConfView extends ListActivity {
	public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public RemuDatabase store = null;
	// For each row: its device, and the fleet id, or -1 for the device itself.
	public final ArrayList<DeviceModel> rowDevices = new ArrayList<>();
	public final ArrayList<Integer> rowFleets = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Backing out drops the widget.
		setResult(RESULT_CANCELED);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		store = ((RemucApp) getApplication()).deviceStore;
		ArrayList<String> rows = new ArrayList<>();
		for (DeviceModel device : store.getDevices()) {
			rows.add(device.deviceName);
			rowDevices.add(device);
			rowFleets.add(-1);
			if (device.jsonList.length() == 0)
				continue;
			try {
				JSONArray fleets = new JSONArray(device.jsonList);
				for (int i = 0; i < fleets.length(); i++) {
					JSONObject fleet = fleets.getJSONObject(i);
					JSONArray forms = fleet.getJSONArray("forms");
					for (int f = 0; f < forms.length(); f++) {
						if (forms.getJSONObject(f).getString("formType").equals("work")) {
							rows.add(device.deviceName + " - " + fleet.getString("fleetName"));
							rowDevices.add(device);
							rowFleets.add(fleet.getInt("fleetId"));
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView list, View row, int position, long id) {
		DeviceModel device = rowDevices.get(position);
		ArrayList<Integer> items = new ArrayList<>();
		int type = 0;
		if (rowFleets.get(position) != -1) {
			items.add(rowFleets.get(position));
			type = 1;
		} else {
			for (TimerButton control : store.getControls(device)) {
				if (control != null && items.size() < 3)
					items.add(control.controlId);
			}
		}
		store.insertWidget(widgetId, device.deviceId, items, type);
		RemucWidget.updateWidget(widgetId, this, AppWidgetManager.getInstance(this));
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}
