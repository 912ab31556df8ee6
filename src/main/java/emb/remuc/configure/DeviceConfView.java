/*
 * Shows the settings of one device: its name, an installer-inspection permission, a per-device
 * click-confirmation flag and the device code, which can be opened as a QR dialog. onCreate
 * resolves the device from the "deviceId" extra and registers this activity as an observer of it.
 * When a request client exists, it also enqueues request code 26 on the device's server and
 * disables the inspection checkbox. update() later copies device.allowed into that checkbox and
 * enables it again. Name changes are trimmed and saved through the store. Turning inspection on
 * goes through INSTALLER_PERM_DIALOG, while turning it off clears the permission at once. The
 * confirmation flag is kept in the "RemuPrefs" shared preferences.
 */
package emb.remuc.configure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.DeviceModel;
import app.data.RemoteRequestQueue;
import app.data.RemuDatabase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import emb.remuc.R;
import emb.remuc.RemucApp;

import insets.InsetsListener;


import ui.DialogClickListener;


/**
 * User settings view.
 * Allows user to provide a name for certain device.
 * 
 */
public class DeviceConfView 
extends PreferenceActivity 
implements Preference.OnPreferenceClickListener, 
	Preference.OnPreferenceChangeListener,
	java.util.Observer {
	
    /**
     * Dialog ids passed to showDialog and to DialogClickListener; onCreateDialog uses them to pick
     * which dialog to build.
     */
    public static final int QR_DIALOG = 0;
    public static final int INSTALLER_PERM_DIALOG = 1;
    /**
     * Keeps -1 when there are no extras or no "deviceId" entry.
     */
    public int deviceId = -1;
    public EditTextPreference nameEditor = null;
    public CheckBoxPreference installerInspectionPreference = null;
    public CheckBoxPreference confirmClicksPreference = null;
    public DeviceModel device = null;
    public RemuDatabase store = null;
    public Bitmap qrBitmap = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load preferences xml layout
        addPreferencesFromResource(R.xml.device_conf_view);
        // See which device is active
        Bundle extras = getIntent().getExtras();		// Returns null if we restart view
        if (extras!=null) {
        	deviceId = extras.getInt("deviceId", -1);		// Returns -1 if nothing found
        }
        // Setup runs after a restart without extras, which looks up device -1, or for a valid id;
        // extras carrying a negative id leave everything unset.
        if (extras==null || deviceId>=0) {
        		RemucApp server = (RemucApp) getApplicationContext();
        		RemoteRequestQueue client = server.client;
        		store = server.deviceStore;
        		device = ((RemucApp) getApplication()).deviceStore.getDevice(deviceId);
        		device.addObserver(this);
            	nameEditor = (EditTextPreference) findPreference("name");
            	nameEditor.setSummary(device.deviceName);
                nameEditor.setText(device.deviceName);
                nameEditor.setOnPreferenceChangeListener(this);
                installerInspectionPreference = (CheckBoxPreference) findPreference("installerInspection");
                installerInspectionPreference.setOnPreferenceClickListener(this);
                SharedPreferences settings = getSharedPreferences("RemuPrefs", MODE_PRIVATE);
                // The key ends with the device id, for example "confirmControlClicks3" for device
                // 3, so each device keeps its own flag, defaulting to false.
                boolean flag = settings.getBoolean("confirmControlClicks"+deviceId, false);
                confirmClicksPreference = (CheckBoxPreference) findPreference("confirmControlClicks");
                confirmClicksPreference.setOnPreferenceClickListener(this);
                confirmClicksPreference.setChecked(flag);
            	Preference preference = (Preference) findPreference("sernum");
            	preference.setTitle(getResources().getString(R.string.device_id));
            	// The regex puts a space after each group of four characters that is not at the
            	// end, so "ABCDEFGHIJ" becomes "ABCD EFGH IJ" and "ABCDEFGH" becomes "ABCD EFGH".
            	preference.setSummary(device.code.replaceAll("(.{4})(?!$)", "$1 "));
                preference.setOnPreferenceClickListener(this);
            	if (client!=null) {
                	// The device is passed to the request; the checkbox disabled below is
                	// re-enabled in update() once the device notifies its observers.
                	device.server.enqueue(device.deviceId, -1, 26, "", device);
                	// Stays disabled until the device answers, see update()
                	installerInspectionPreference.setEnabled(false);
            	}
		}
	}

    @Override
    public final Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case QR_DIALOG:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.qr_dialog);
            dialog.setTitle(R.string.qr_code);
            BitMatrix matrix = null;
            String data = device.code;
    	    DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The QR side is the shorter screen side minus a 70 dp margin rounded to pixels; for
            // example 1080x2340 at density 3 gives 1080 - 210 = 870 pixels.
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            if (h<w) w = h;
            final float scale = getResources().getDisplayMetrics().density;
    		w-= (int) (70 * scale + 0.5f);
            try {
            	BarcodeFormat codeFormat = BarcodeFormat.QR_CODE;
        	    QRCodeWriter writer = new QRCodeWriter();
        	    matrix = writer.encode(data, codeFormat, w, w);
            } catch (WriterException e) {
   	            System.out.println(e.getMessage());
            }
    	    if (matrix != null) {
				int width = matrix.getWidth();
				int height = matrix.getHeight();
				int[] pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					int offset = y * width;
					for (int x = 0; x < width; x++) {
                        // Rows are laid out one after another at offset y*width+x; set modules are
                        // opaque black and all others opaque white.
                        pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
					}
				}
				qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			}
    	    // Widens the dialog window to match its parent.
    	    android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.setCancelable(true);
            ImageView image = (ImageView)dialog.findViewById(R.id.qr_image_view);
            image.setImageBitmap(qrBitmap);
        	((TextView)dialog.findViewById(R.id.device_id)).setText(data.replaceAll("(.{4})(?!$)", "$1 "));
        	((TextView)dialog.findViewById(R.id.check_id)).setText("Check ID: ".concat(device.crc16()));
        	Button yes_button = (Button)dialog.findViewById(R.id.qr_ok_button);
        	if (yes_button!=null) {
        		yes_button.setOnClickListener(new DialogClickListener(this, id));
        	}
            break;
        case INSTALLER_PERM_DIALOG:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.installer_perm_dialog);
            dialog.setTitle(getResources().getString(R.string.AllowDiagnosticDataForMechanics));
            android.view.WindowManager.LayoutParams params2 = dialog.getWindow().getAttributes();
			params2.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.setCancelable(true);
            TextView deviceInspectionTOI = (TextView)dialog.findViewById(R.id.terms_of_device_inspection);
            // Builds one anchor from two string resources, the document URL and its label;
            // LinkMovementMethod makes the link tappable.
            deviceInspectionTOI.setText(Html.fromHtml(
            		"<a "+"href=\""+getResources().getString(R.string.diagnosticModeDocUrl)+"\">"+
            		getResources().getString(R.string.DescriptionOfDiagnosticMode)+
            		"</a> "));
            deviceInspectionTOI.setMovementMethod(LinkMovementMethod.getInstance());
        	Button yes_button2 = (Button)dialog.findViewById(R.id.allow_installer_perm_button);
        	if (yes_button2!=null) {
        		yes_button2.setOnClickListener(new DialogClickListener(this, id));
            	CheckBox checkBox2 = (CheckBox)dialog.findViewById(R.id.accept_TOI_cb);
            	if (checkBox2!=null) {
            		// The TOI checkbox acts on the accept button
            	    checkBox2.setOnClickListener(v -> yes_button2.setEnabled(checkBox2.isChecked()));
            	}
        	}
            break;
        }
        return dialog;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // The result is set before the key is checked, so any change reported here marks the
        // device as modified for the caller.
        setResult(Activity.RESULT_FIRST_USER, new Intent());
        if (key.equals("name")) {
            String name = ((String) newValue).trim();
            // A name that is blank after trimming is ignored and the old name stays, although the
            // device is still saved below.
            if (name.length() > 0) {
                device.deviceName = name;
                nameEditor.setSummary(name);
                nameEditor.setText(device.deviceName);
            }
        }
        if (store!=null) {
            store.updateDevice(device);
        }
        // Returning false stops the framework from storing the untrimmed text; the trimmed name is
        // set above instead.
        return false;
    }
	
    @Override
	public final boolean onPreferenceClick(Preference clicked) {
        String key = clicked.getKey();
        if (key.equals("sernum")) {
        	showDialog(QR_DIALOG);
        	return true;
        } else if (key.equals("installerInspection")) {
        	// The checkbox has already toggled when the click arrives, so isChecked gives the
        	// state the user asked for.
        	if (installerInspectionPreference.isChecked()) {
        		// Stays unchecked until the dialog is accepted
        		installerInspectionPreference.setChecked(false);
        		showDialog(INSTALLER_PERM_DIALOG);
        	} else {
        		// Clear authorization
        		device.setAllowed(false);
                if (store!=null) {
                    store.updateDevice(device);
                }
        	}
        	return true;
        } else if (key.equals("confirmControlClicks")) {
        	SharedPreferences settings = getSharedPreferences("RemuPrefs", MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	// Uses the same per-device key that onCreate reads.
        	editor.putBoolean("confirmControlClicks"+deviceId, confirmClicksPreference.isChecked());
        	editor.commit();
        }
        // The confirmControlClicks branch also ends here and reports false after committing the
        // flag.
        return false;
	}

    @Override
    public final void setContentView(int layoutResID) {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);

        androidx.appcompat.widget.Toolbar toolbar = new androidx.appcompat.widget.Toolbar(this, null);
        android.util.TypedValue typedValue = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        toolbar.setBackgroundColor(typedValue.data);
        toolbar.setTitle(getResources().getString(R.string.modify_settings));
        layout.addView(toolbar);

        View content = getLayoutInflater().inflate(layoutResID, layout, false);
        layout.addView(content);

        // From API 35 the insets listener applies the window insets to the layout, and the
        // content's own padding is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            layout.setOnApplyWindowInsetsListener(new InsetsListener(2));
            content.setPadding(0, 0, 0, 0);
        }

        super.setContentView(layout);
    }

	@Override
	public final void update(java.util.Observable observable, Object data) {
		if (observable instanceof DeviceModel) {
			// Mirrors the device's current permission and re-enables the checkbox that onCreate
			// disabled while the request was pending.
			if (device.allowed) {
				installerInspectionPreference.setChecked(true);
			} else {
				installerInspectionPreference.setChecked(false);
			}
			installerInspectionPreference.setEnabled(true);
		}
	}
    
}
