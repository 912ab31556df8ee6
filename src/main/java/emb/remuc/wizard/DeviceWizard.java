package emb.remuc.wizard;


import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import callbacks.ReplyCallback;

import insets.InsetsListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.journeyapps.barcodescanner.CaptureActivity;

import emb.remuc.R;
import emb.remuc.RemucApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.data.DeviceModel;
import app.data.FormTextWatcher;
import app.data.RemoteRequestQueue;
import app.data.RemuDatabase;
import app.data.RequestState;
import app.data.ServerRequest;
import app.data.TaskRunner;


// Wizard for adding a device, either by typing its serial number or by scanning it from a QR code.
public class DeviceWizard extends AppCompatActivity implements View.OnClickListener, Handler.Callback, DialogInterface.OnCancelListener {
	public static final int INITIAL_STATE = 0; 
	public DeviceModel device = null; // device that is being added by this wizard
	public ProgressDialog progressDialog; // reference to the currently displayed loading dialog, if any
	public RemoteRequestQueue remoteService = null; // for the server service
	public TaskRunner serverClient = null; // client for the server
	public Button createButton = null; // its enabled state is kept across instance state saves
	public boolean snScanned=false;
	public IntentIntegrator scanIntentBuilder = null;
	public List<String> scanFormats = null;
	
	public boolean finishRequested = false; // set just before finish() when the server reply ends the wizard
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		remoteService = ((RemucApp)this.getApplication()).client;
		serverClient =  new TaskRunner(getResources().getString(R.string.server));

		final Resources res = getResources();
		setContentView(R.layout.device_wizard);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_device_wizard);
		setSupportActionBar(toolbar);
		// Get a support ActionBar corresponding to this toolbar
		final ActionBar ab = getSupportActionBar();
		// Set the toolbar title
		ab.setTitle(res.getString(R.string.add_device));
		// Now we need to define the insets for our layout
		final View rootLayout = findViewById(R.id.device_wizard_wrapper);
		final InsetsListener insetsListener =
				new InsetsListener(25);
		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, insetsListener);

		// Setup button listeners:
		createButton = (Button) this.findViewById(R.id.wizard_create_device);
		createButton.setOnClickListener(this);
		final EditText snEdit = (EditText) this.findViewById(R.id.wizard_device_sn);
		snEdit.addTextChangedListener(new FormTextWatcher(this, snEdit, 2));
		final EditText nameEdit = (EditText) findViewById(R.id.wizard_device_name);
		nameEdit.addTextChangedListener(new FormTextWatcher(this, nameEdit, 2));
		Button qrcodeButton = (Button) this.findViewById(R.id.wizard_read_from_camera);
		qrcodeButton.setOnClickListener(this);

		scanIntentBuilder = new IntentIntegrator(this);
		String qrCode = res.getString(R.string.read_qrcode);
		if (qrCode != null) {
			scanIntentBuilder.addExtra("PROMPT_MESSAGE", qrCode);
		}
		scanIntentBuilder.addExtra("BARCODE_IMAGE_ENABLED", true);
		scanIntentBuilder.addExtra("SCAN_ORIENTATION_LOCKED", false);
		scanFormats = Arrays.asList(new String[]{"QR_CODE"});
	}
	@Override
	public final boolean handleMessage(Message msg) {
		ServerRequest message = (ServerRequest) msg.obj;
		// Any reply that arrives while the client's mode is not 1 counts as a failed exchange, so
		// the device saved so far is deleted whatever state the reply carries.
		if (remoteService.mode != 1) {
			// if communication failed, remove the loading dialog and the partly created device:
			if( progressDialog != null ) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			((RemucApp)this.getApplicationContext()).deviceStore.deleteDevice(device);
			return true;
		}
		RequestState state = message.state;
		if (state == null) {
			return false;
		}
		// States are matched by ordinal, so reordering the RequestState constants changes which
		// branch runs; ordinals 1 and 4 fall through and still report the message as handled.
		switch(state.ordinal()) {
			case 0: {
				// Ordinal 0 is the reply to the client id request that createDevice enqueues when
				// none is stored, so this re-runs createDevice, which now finds an id.
				createDevice();
				break;
			}
			case 2: {
				// send a follow-up request to the server:
				remoteService.enqueue(-1, -1, 2, "", this);
				break;
			}
			case 3: {
				// With finishRequested still false, createDevice sends the device registration
				// request; once it is true, the reply ends the wizard instead.
				if(finishRequested == false)
					createDevice();
				else
					finish();
				break;
			}
			case 5: {
				if (finishRequested == false)
					finishRequested = true;
				// Ordinal 5 always ends the wizard; the flag is set first so a later ordinal 3
				// reply finishes instead of creating the device again.
				finish();
				break;
			}
		}

		return true;
	}
	// Used to retrieve scan result from a qrcode
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = null;
		// The wizard only handles results for this request code; any other code leaves scanResult
		// null and is passed to the superclass.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			// A cancelled scan still builds a ScanResult with null contents, so the serial field
			// is left untouched.
			scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
		}

		if (scanResult != null) {
			String scanContent = scanResult.getContents();
			if (scanContent != null) {
				EditText snEdit = (EditText)this.findViewById(R.id.wizard_device_sn);
				snEdit.setText(scanContent);
				snEdit.clearFocus();
				// Records that the serial came from a scan; createDevice stores this as the
				// device's syncPending flag.
				snScanned = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The enabled state is restored in onRestoreInstanceState, which runs after onCreate has
		// assigned createButton.
		outState.putBoolean("createState", createButton.isEnabled());
        // Store a reference to the current device: 
		((RemucApp)this.getApplication()).selectedDevice = this.device;
	}
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		createButton.setEnabled(savedInstanceState.getBoolean("createState"));
		// Retrieve our device reference:
		device = ((RemucApp)this.getApplication()).selectedDevice;
	}
	@Override
	public final void onResume() {
		super.onResume();

		if (remoteService == null) {
			remoteService = ((RemucApp)this.getApplication()).client;
		}
	}
	@Override
	public final void onPause() {
		super.onPause();
		// Cancel any loading dialog; the reference is kept on purpose:
		if( progressDialog != null ) {
			// The reference is kept so that handleMessage can still find and dismiss it when a
			// failed reply arrives.
			progressDialog.dismiss();
		}
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		// If the user cancelled the loading dialog, we remove the partly created device:
		if (dialog instanceof ProgressDialog) {
			((RemucApp)this.getApplicationContext()).deviceStore.deleteDevice(device);
		}
	}
	@Override
	@SuppressWarnings("AndroidFindViewByIdNull")
	public void onClick(View v) {
		int id =  v.getId();
		if(id == R.id.wizard_create_device) {
			createDevice();
		}
		else {
			// If we do not know what to do with the click, just ignore this event:
			if(id == R.id.wizard_read_from_camera) {
				// Falls back to the scanner library's CaptureActivity when no other capture screen
				// was set.
				if (scanIntentBuilder.getCaptureActivity() == null) {
					scanIntentBuilder.setCaptureActivity(CaptureActivity.class);
				}

				Intent intent = new Intent(this, scanIntentBuilder.getCaptureActivity());
				intent.setAction("com.google.zxing.client.android.SCAN");
				if (scanFormats != null) {
					StringBuilder joinedDesiredBarcodeFormats = new StringBuilder();

					// Formats are joined with commas, e.g. ["QR_CODE", "EAN_13"] becomes
					// "QR_CODE,EAN_13".
					for (String format : scanFormats) {
						if (joinedDesiredBarcodeFormats.length() > 0) {
							joinedDesiredBarcodeFormats.append(',');
						}

						joinedDesiredBarcodeFormats.append(format);
					}

					intent.putExtra("SCAN_FORMATS", joinedDesiredBarcodeFormats.toString());
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				for (Map.Entry<String, ?> entry : scanIntentBuilder.getMoreExtras().entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					if (value instanceof Integer) {
						intent.putExtra(key, (Integer)value);
					} else if (value instanceof Long) {
						intent.putExtra(key, (Long)value);
					} else if (value instanceof Boolean) {
						intent.putExtra(key, (Boolean)value);
					} else if (value instanceof Double) {
						intent.putExtra(key, (Double)value);
					} else if (value instanceof Float) {
						intent.putExtra(key, (Float)value);
					} else if (value instanceof Bundle) {
						intent.putExtra(key, (Bundle)value);
					} else if (value instanceof int[]) {
						intent.putExtra(key, (int[])value);
					} else if (value instanceof long[]) {
						intent.putExtra(key, (long[])value);
					} else if (value instanceof boolean[]) {
						intent.putExtra(key, (boolean[])value);
					} else if (value instanceof double[]) {
						intent.putExtra(key, (double[])value);
					} else if (value instanceof float[]) {
						intent.putExtra(key, (float[])value);
					} else if (value instanceof String[]) {
						intent.putExtra(key, (String[])value);
					} else {
						// Types not listed above, such as the String prompt, are passed as their
						// toString() value.
						intent.putExtra(key, value.toString());
					}
				}

				// The result comes back to onActivityResult, which only handles this request code.
				startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
			}
		}
	}

	// Add a device:
	public final void createDevice() {
		// We first retrieve the contents of the fields:
		DeviceModel newDevice = new DeviceModel(this.getApplicationContext());
		final EditText deviceNameEdit = (EditText) findViewById(R.id.wizard_device_name);
		if (deviceNameEdit != null) {
			newDevice.deviceName = deviceNameEdit.getText().toString();
		}
		final EditText snEdit = (EditText) findViewById(R.id.wizard_device_sn);
		final EditText changeCheckidEdit = (EditText) findViewById(R.id.wizard_device_checkid);

		if (snEdit != null) {
			// Remove all blank spaces from the serial number:
			String sn = snEdit.getText().toString().replace(" ", "");
			// This assumes the check id field is present whenever the serial field is; only the
			// serial field is checked for null.
			String md5Code = changeCheckidEdit.getText().toString();

			newDevice.code = sn;
			newDevice.checkId = md5Code;
			newDevice.syncPending = this.snScanned;
		}
		// Each call builds a fresh device from the form, so a retry after a reply starts from the
		// current field values.
		this.device = newDevice;

		// A device with the same serial number must not be added twice:
		RemucApp app = (RemucApp)this.getApplication();
		ArrayList<DeviceModel> devices = app.deviceStore.findDevices(device.code);
		// An empty list and a null result both let the device through; any match stops creation
		// before the server is contacted.
		if (devices != null && devices.size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.newRemotePage_IdAlreadyExists);
			alert.setPositiveButton("Ok", null);
			alert.setTitle(R.string.error);
			alert.create().show();
			return;
		}
		device.commType = 2;
		RemuDatabase db = ((RemucApp) this.getApplicationContext()).deviceStore;
		// The client id and secret are needed to sign the registration request; the reply to this
		// request re-enters createDevice through handleMessage.
		if (db.getClientId().isEmpty()) {
			// no client id yet, so request one from the server first
			remoteService.enqueue(-1, -1, 1, "", this);
			return;
		}
		serverClient.statusText = db.getClientId();
		serverClient.errorText = db.getSecret();
		// On the first pass the device is only registered with the server; the local insert
		// happens once a reply has set finishRequested.
		if (finishRequested == false) {
			final String code = device.code;
			org.json.JSONObject jobj = new org.json.JSONObject();
			try {
				jobj.put("checkId", "");
				jobj.put("msg", "");
			} catch (org.json.JSONException ex) {
				throw new RuntimeException(ex);
			}

			TaskRunner taskRunner = serverClient;
			ReplyCallback callback = new ReplyCallback(this);
			taskRunner.executor.execute(() -> taskRunner.checkAssociation(code, jobj, callback));
			return;
		}

		// Add the device to the database:
		if (this.device != null) {
			// The id is taken from getMaxId before the insert and is the one sent with the ordinal
			// 5 request below.
			this.device.deviceId = db.getMaxId("Device");
			ContentValues initialValues = new ContentValues();
			String[] columns = RemuDatabase.deviceColumns;
			initialValues.put(columns[2], this.device.number);
			initialValues.put(columns[4], this.device.deviceName);
			initialValues.put(columns[10], this.device.temperature);
			initialValues.put(columns[12], this.device.commType);
			initialValues.put(columns[13], this.device.code);
			initialValues.put(columns[15], this.device.activationState);
			initialValues.put(columns[16], this.device.statusLine);
			initialValues.put(columns[17], this.device.assocInfo);
			initialValues.put(columns[18], this.device.getStateKey());
			initialValues.put(columns[27], this.device.checkId);

			// Boolean fields are stored as integer columns, 1 for true and 0 for false.
			if (this.device.premium)
				initialValues.put(columns[20], 1);
			else
				initialValues.put(columns[20], 0);
			if (this.device.confirmRequired)
				initialValues.put(columns[21], 1);
			else
				initialValues.put(columns[21], 0);
			initialValues.put(columns[23], this.device.jsonList);
			initialValues.put(columns[24], this.device.simTime);
			initialValues.put(columns[25], this.device.simInfo);
			initialValues.put(columns[26], (this.device.syncPending) ? 1 : 0);

			// Insert it into the database.
			db.db.insert("Device", null, initialValues);

			// Set the deviceAdded preference to true:
			SharedPreferences globalSettings = (this.getSharedPreferences("RemuPrefs", 0));
			SharedPreferences.Editor editor = globalSettings.edit();
			editor.putBoolean("deviceAdded", true);
			// commit() writes synchronously, so the flag is on disk before the server request
			// below is queued.
			editor.commit();
		}
		// This request runs even when device is null, in which case reading deviceId throws.
		remoteService.enqueue(this.device.deviceId, -1, 5, "", this);

		// Display a loading dialog so as to prevent user action until we finished getting data from the server
		progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.mainPage_loading), true);
		// Set the progress dialog cancellable as well so that we can cancel it by hitting the back button:
		progressDialog.setCancelable(true);
		// Cancelling with the back button deletes the device just inserted, through onCancel.
		progressDialog.setOnCancelListener(this);
	}

}
