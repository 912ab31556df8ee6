package emb.remuc;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.ActivityTimerTask;
import app.data.DeviceModel;
import app.data.RequestState;
import app.data.ServerRequest;
import app.data.TimerButton;
import app.data.TimerHandler;
import app.data.WelcomeFragment;
import emb.remuc.configure.ControlConfView;
import emb.remuc.configure.DeviceConfView;
import emb.remuc.wizard.ControlWizard;
import emb.remuc.wizard.DeviceWizard;

/**
 * Main screen: one page per stored device with its controls as buttons, the terms until they are
 * accepted, and a menu that opens the other screens.
 */
public class Remuc extends AppCompatActivity implements Handler.Callback, Observer {
	public Timer refreshTimer = null;
	public LinearLayout netIndicatorLayout = null;
	public Animation netAnimLeft = null;
	public Animation netAnimRight = null;
	public boolean netIndicatorShown = false;
	public Menu optionsMenu = null;
	public TimerHandler handler = null;
	public SwipeTab swipeTab = null;
	public TabBar tabBar = null;
	public RemucApp app = null;
	public TimerButton selectedControl = null;
	public final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

	// Relays emb.remuc.NET_STATE (1 connected, 0 not) to the handler as a network message.
	public final BroadcastReceiver netStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.obtainMessage(2, intent.getIntExtra("state", 0) == 1 ? 1 : -1).sendToTarget();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remuc);
		app = (RemucApp) getApplication();
		handler = new TimerHandler(1);
		handler.owner = this;
		tabBar = findViewById(R.id.tab_bar);
		swipeTab = findViewById(R.id.swipe_tab);
		swipeTab.setOnPageChangeListener(tabBar);
		tabBar.setSwipeTab(swipeTab);
		netIndicatorLayout = findViewById(R.id.net_indicator);
		netAnimRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, 0, 0f, 0, 0f);
		netAnimRight.setDuration(500);
		netAnimLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, 0, 0f, 0, 0f);
		netAnimLeft.setDuration(500);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		if (!getSharedPreferences("RemuPrefs", 0).getBoolean("termsApproved", false))
			getSupportFragmentManager().beginTransaction().add(R.id.welcome, new WelcomeFragment()).commitNow();
		if (getIntent().hasExtra("deviceId"))
			swipeTab.post(() -> swipeTab.setPageByDevId(getIntent().getIntExtra("deviceId", -1)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("deviceId"))
			swipeTab.setPageByDevId(intent.getIntExtra("deviceId", -1));
	}

	@Override
	public void onResume() {
		super.onResume();
		app.currentActivity = this;
		app.client.addObserver(this);
		app.deviceStore.addObserver(this);
		registerReceiver(netStateReceiver, new IntentFilter("emb.remuc.NET_STATE"), Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
		drawDevices();
		refreshDeviceList(true);
		handler.sendEmptyMessageDelayed(0, 60000L);
	}

	@Override
	public void onPause() {
		handler.removeMessages(0);
		unregisterReceiver(netStateReceiver);
		unregisterReceiver(networkStateReceiver);
		app.client.deleteObserver(this);
		app.deviceStore.deleteObserver(this);
		if (app.currentActivity == this)
			app.currentActivity = null;
		super.onPause();
	}

	// Request queue events (-1 no network, 0 idle, 1 busy) and database changes.
	@Override
	public void update(Observable o, Object arg) {
		if (o == app.client && arg instanceof Integer)
			handler.obtainMessage(2, arg).sendToTarget();
		else if (o == app.deviceStore)
			runOnUiThread(this::drawDevices);
	}

	public DeviceModel getCurrentDevice() {
		View page = swipeTab.getChildAt(swipeTab.getCurrentPage());
		return page == null ? null : app.deviceStore.getDevice((Integer) page.getTag());
	}

	/**
	 * Asks the server for the status of every device, at most once until the refresh timer ran
	 * out, unless forced.
	 */
	public void refreshDeviceList(boolean force) {
		if (refreshTimer != null && !force)
			return;
		for (DeviceModel device : app.deviceStore.getDevices())
			device.requestRefresh(-1, "STATUS");
		if (refreshTimer != null)
			refreshTimer.cancel();
		refreshTimer = new Timer();
		refreshTimer.schedule(new ActivityTimerTask(this, 1), 5000);
	}

	public void finishRefresh() {
		drawDevices();
	}

	// One page per device, tagged with its id, with a button per control.
	public void drawDevices() {
		ArrayList<String> names = new ArrayList<>();
		int page = swipeTab.getCurrentPage();
		swipeTab.removeAllViews();
		for (DeviceModel device : app.deviceStore.getDevices()) {
			names.add(device.deviceName);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setTag(device.deviceId);
			for (TimerButton control : app.deviceStore.getControls(device)) {
				if (control == null)
					continue;
				Button button = new Button(this);
				button.setText(control.name);
				button.setCompoundDrawablesWithIntrinsicBounds(control.image, 0, control.toggleState == 1 ? R.drawable.grey : control.iconRes, 0);
				button.setTag(control);
				button.setOnClickListener(this::onControlClick);
				registerForContextMenu(button);
				layout.addView(button);
			}
			swipeTab.addView(layout);
		}
		tabBar.setTabs(names);
		swipeTab.currentPage = Math.min(page, Math.max(0, names.size() - 1));
		swipeTab.requestLayout();
	}

	// With "confirm control clicks" set for its device, a tap on a control asks first.
	public void onControlClick(View v) {
		TimerButton control = (TimerButton) v.getTag();
		if (!getSharedPreferences("RemuPrefs", 0).getBoolean("confirmControlClicks" + control.device.deviceId, false))
			control.onClick(v);
		else
			new AlertDialog.Builder(this).setTitle(control.name).setMessage(R.string.confirm_control_click)
					.setPositiveButton(R.string.yes, (dialog, which) -> control.onClick(v)).setNegativeButton(R.string.no, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.remuc, menu);
		optionsMenu = menu;
		menu.setGroupVisible(R.id.group_all, getSupportFragmentManager().findFragmentById(R.id.welcome) == null);
		return true;
	}

	// The fleet forms of the current device come from its fleet page.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(R.id.group_fleets);
		DeviceModel device = getCurrentDevice();
		if (device != null && device.jsonList.length() > 0 && menu.findItem(R.id.menu_about).isVisible()) {
			try {
				JSONArray fleets = new JSONArray(device.jsonList);
				for (int i = 0; i < fleets.length(); i++) {
					JSONObject fleet = fleets.getJSONObject(i);
					JSONArray forms = fleet.getJSONArray("forms");
					boolean work = false, pinpoint = false;
					for (int f = 0; f < forms.length(); f++) {
						if (forms.getJSONObject(f).getString("formType").equals("work"))
							work = true;
						else
							pinpoint = true;
					}
					if (work)
						menu.add(R.id.group_fleets, R.id.menu_work_form, 0, fleet.getString("fleetName")).setIntent(
								fleetIntent(WorkFormView.class, device, fleet));
					if (pinpoint)
						menu.add(R.id.group_fleets, R.id.menu_pinpoint_form, 0, fleet.getString("fleetName") + " - " + getString(R.string.edit)).setIntent(
								fleetIntent(PinpointFormView.class, device, fleet));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public Intent fleetIntent(Class<?> screen, DeviceModel device, JSONObject fleet) throws JSONException {
		return new Intent(this, screen).putExtra("deviceId", device.deviceId).putExtra("fleetId", fleet.getInt("fleetId"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getIntent() != null)
			return super.onOptionsItemSelected(item);
		int id = item.getItemId();
		DeviceModel device = getCurrentDevice();
		if (id == R.id.menu_add_device)
			startActivity(new Intent(this, DeviceWizard.class));
		else if (id == R.id.menu_messages)
			app.client.enqueue(-1, -1, 13, "", this);
		else if (id == R.id.menu_about)
			startActivity(new Intent(this, About.class));
		else if (device == null)
			return super.onOptionsItemSelected(item);
		else if (id == R.id.menu_add_control)
			startActivity(new Intent(this, ControlWizard.class).putExtra("deviceId", device.deviceId));
		else if (id == R.id.menu_device_settings)
			startActivity(new Intent(this, DeviceConfView.class).putExtra("deviceId", device.deviceId));
		else if (id == R.id.menu_my_remuc)
			startActivity(new Intent(this, MyRemucLogin.class).putExtra("deviceId", device.deviceId));
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	// A long press on a control offers its settings and timers.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		selectedControl = (TimerButton) v.getTag();
		menu.add(0, R.id.menu_control_settings, 0, R.string.modify_settings);
		menu.add(0, R.id.menu_timers, 0, R.string.add_timer);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_control_settings)
			startActivity(new Intent(this, ControlConfView.class).putExtra("controlId", selectedControl.controlId));
		else if (item.getItemId() == R.id.menu_timers)
			startActivity(new Intent(this, TimerView.class).putExtra("deviceId", selectedControl.device.deviceId)
					.putExtra("controlId", selectedControl.controlId));
		else
			return super.onContextItemSelected(item);
		return true;
	}

	// Replies to requests made for this screen: the client messages open the message list.
	@Override
	public boolean handleMessage(Message msg) {
		ServerRequest request = (ServerRequest) msg.obj;
		if (request.state != RequestState.CLIENT_MESSAGES_COMPLETE || request.response.length() == 0)
			return false;
		JSONObject messages = new JSONObject();
		// Each line is "<device code> <message id> <text>".
		for (String line : request.response.split("\n")) {
			String[] parts = line.split(" ", 3);
			if (parts.length < 3)
				continue;
			// As in the background poll, a line naming %device for an unknown device is skipped.
			String text = app.deviceStore.withDeviceName(parts[0], parts[2]);
			if (text == null)
				continue;
			try {
				messages.put(parts[1], text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		startActivity(new Intent(this, MessagesView.class).putExtra("messages", messages.toString()));
		return true;
	}
}
