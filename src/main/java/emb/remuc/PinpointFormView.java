/*
 * Shows the data-collection forms of one fleet for one device as swipeable pages and sends the
 * filled-in values of the active page to the server. Form definitions come from the device's
 * stored JSON, or from saved instance state. buildForms turns them into views. Every user edit,
 * scan result and location fix is written back into the shared forms array through
 * setComponentValue. The save button reads that array, not the views, to build the request.
 * Location updates from the fused location client fill every GPS field, first with coordinates and
 * then with the reverse-geocoded address.
 */
package emb.remuc;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import android.Manifest;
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


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.data.DeviceModel;
import app.data.FormTextWatcher;
import app.data.LocationCallback;
import app.data.PinpointSpinnerListener;
import app.data.RemoteRequestQueue;
import app.data.ReverseGeocodeTask;
import app.data.RequestState;
import app.data.ServerRequest;

public class PinpointFormView extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, Handler.Callback, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, LocationCallback {
	/**
	 * Holds 0, the same value that onClick passes as the literal request code when starting a scan
	 * and that onActivityResult checks.
	 */
	public static final int SCAN_REQUEST_CODE = 0;

	public int deviceId = -1;
	public int fleetId = -1;

	/**
	 * Working copy of the visible forms; component "properties.value" entries in it are
	 * overwritten as the user edits, and it is saved whole in onSaveInstanceState.
	 */
	public JSONArray forms = null;
	public DeviceModel device = null;
	public RemoteRequestQueue client = null;

	public SwipeTab swipeTab = null;
	public TabBar tabBar = null;
	public LinearLayout progressView;
	
	/**
	 * View id, equal to the component id, of the barcode field whose scan is in progress; -1 means
	 * none, and it survives recreation through saved state.
	 */
	public int barcodeComponentId = -1;
	
	public final boolean SPACED_TITLE = true;
	private static final boolean NONE = false;
	
	/**
	 * EditTexts of the GPS components on all pages; cleared and refilled by each buildForms so
	 * location callbacks never touch views that were removed.
	 */
	public ArrayList gpsFields;
	public Location lastLocation = null;
	/**
	 * Last text shown in GPS fields; buildForms reuses it so a rebuilt page keeps the shown
	 * location instead of the "fetching" hint.
	 */
	public String locationText = "";
	public GoogleApiClient locationClient = null;
	public ReverseGeocodeTask geocodeTask;
	
        /**
         * Sets up in this order: the ids from extras, then the device and request queue from the
         * application, then the linked tab bar and pager, then the location client, then any saved
         * state, and only then buildForms, because buildForms needs the device, the views and a
         * restored forms array.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.pinpoint_form_view);
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                	deviceId = extras.getInt("deviceId");
                	fleetId = extras.getInt("fleetId");
                	
                    // A negative id finishes the screen before any view is set up; with no extras
                    // the ids stay -1 and setup goes on.
                    if (deviceId < 0 || fleetId < 0) {
                        finish();
        				return;
                    }
                }
    			// With no extras deviceId is still -1 here, so the lookup runs with that id.
    			device = ((RemucApp) getApplication()).deviceStore.getDevice(deviceId);
        		client = ((RemucApp) getApplication()).client;

        		tabBar = (TabBar) findViewById(R.id.navi_bar);
        		swipeTab = (SwipeTab) findViewById(R.id.swipe_tab);
        		swipeTab.setOnPageChangeListener(tabBar);
        		tabBar.setSwipeTab(swipeTab);
        		progressView = (LinearLayout) findViewById(R.id.progress);

       			gpsFields = new ArrayList();
       			
            	// Without fine-location permission the client is only built later, in
            	// onRequestPermissionsResult. When permission is already granted the client is
            	// built but not connected here, because onResume connects it.
            	if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            			ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            	} else {
            		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            		builder.addApi(LocationServices.API);
            		builder.addConnectionCallbacks(this);
            		builder.addOnConnectionFailedListener(this);
            		locationClient = builder.build();
            	}
            	
            	// If the saved "formsStr" fails to parse, forms stays null and buildForms rebuilds
            	// the list from the device JSON, which loses the values entered so far.
            	int currentTab = -1;
            	if (savedInstanceState != null) {
            		barcodeComponentId = savedInstanceState.getInt("currBarcodeCompId");
            		currentTab = savedInstanceState.getInt("currTab");
            		String formsStr = savedInstanceState.getString("formsStr");
            		try {
						forms = new JSONArray(formsStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            	buildForms();
            	// Page 0 is the default, so only a later page needs scrolling, without animation,
            	// on both tab bar and pager.
            	if (currentTab > 0) {
            		tabBar.scrollToTab(currentTab, false);
            		swipeTab.setPage(currentTab, false);
            	}
        }
        
        
    /**
     * Request code 1 matches the permission request made in onCreate. On a grant it builds the
     * same client and connects it at once. On a denial, or on an empty result array, no client
     * exists and GPS fields keep their hint.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case 1: {
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
    }
    	
    /**
     * Rebuilds every form page from the forms array; safe to call again, as onActivityResult does,
     * since it clears the pager and the GPS field list first.
     */
    @SuppressWarnings("unchecked")
	public final void buildForms() {
		try {
			// Only forms of entries whose fleetId matches are kept, and forms with formType "work"
			// are dropped; with several matching entries their forms are appended in order.
			if (forms == null) {
				forms = new JSONArray();
				JSONArray arr = new JSONArray(device.jsonList);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject dev = arr.getJSONObject(i);
					if (dev.getInt("fleetId") == fleetId) {
						JSONArray generalForms = dev.getJSONArray("forms");
						for (int folm = 0; folm < generalForms.length(); folm++)
							if(!generalForms.getJSONObject(folm).getString("formType").equals("work"))
								forms.put(generalForms.getJSONObject(folm));
					}
				}
			}
			
			// SPACED_TITLE is true, so a single form gets the title " " plus its name and the tab
			// bar is hidden; with zero or several forms the title is just " ".
			if(forms.length() == 1) {
				tabBar.setVisibility(View.GONE);
				setTitle((SPACED_TITLE ? " " : "Remuc - ") + forms.getJSONObject(0).getString("formName"));
			}
			else {
				tabBar.setVisibility(View.VISIBLE);
				setTitle(SPACED_TITLE ? " " : "Remuc");
			}
    	} catch (JSONException e) {
    			e.printStackTrace();
    	}
		
		swipeTab.setVisibility(View.VISIBLE);
		swipeTab.removeAllViews();
		gpsFields.clear();
		ArrayList titles = new ArrayList();
		for (int i = 0; i < forms.length(); i++) {
			try {
				titles.add(forms.getJSONObject(i).getString("formName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		tabBar.setTabs(titles);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < forms.length(); i++) {
		    // Each page is added in forms order, so the pager's page index equals the form's index
		    // in the array.
		    View form = inflater.inflate(R.layout.pinpoint_form, swipeTab, false);
		    swipeTab.addView(form);
		    LinearLayout ll = (LinearLayout) form.findViewById(R.id.pinpoint_elements);
		    Button saveButton = (Button) form.findViewById(R.id.save_pinpoint_event);
		    // NONE is false, so the save button starts disabled; setComponentValue enables the
		    // button of the current page on the first change.
		    saveButton.setEnabled(NONE);
		    saveButton.setOnClickListener(this);
		    
		    try {
		    	// The formId tag on the page root is how onClick finds which form the visible page
		    	// shows.
		    	form.setTag(forms.getJSONObject(i).getInt("formId"));
				JSONArray components = forms.getJSONObject(i).getJSONArray("components");
				for (int cm = 0; cm < components.length(); cm++) {
					JSONObject component = components.getJSONObject(cm);
					View newView = inflater.inflate(R.layout.fleet_form_row, ll, false);
					((TextView)newView.findViewById(R.id.title_text)).setText(component.getString("name"));
					LinearLayout editRow = ((LinearLayout) newView.findViewById(R.id.edit_row));
					String type = component.getString("type");
					JSONObject properties = component.getJSONObject("properties");
					// The id is kept under the fleet_component_id key, a separate slot from the
					// plain setTag, so a view can carry both a string tag and its component id.
					if (type.equals("TextField")) {
						EditText editBox = new EditText(this);
						editBox.setText(properties.getString("value"));
						InputFilter[] filterArray = new InputFilter[1];
						filterArray[0] = new InputFilter.LengthFilter(properties.getInt("length"));
						editBox.setFilters(filterArray);
						String kbType = properties.getString("kbType");
						// "numeric" allows signed decimals; any other kbType gives a plain text
						// keyboard. The length filter caps input at properties.length characters.
						editBox.setInputType(kbType.equals("numeric") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
						editRow.addView(editBox);
						editBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						editBox.setTag(R.id.fleet_component_id, component.getInt("id"));
						editBox.addTextChangedListener(new FormTextWatcher(this, editBox, 0));
					} else if (type.equals("DropDownList")) {
						Spinner spinner = new Spinner(this);
						JSONArray list = properties.getJSONArray("values");
						ArrayList<String> values = new ArrayList<>();
						// Index of the default value in the list, or -1 when it is absent, in
						// which case setSelection is skipped and the spinner shows the adapter's
						// first item.
						int splElPos = -1;
						for(int elCnt = 0; elCnt < list.length(); elCnt++)
						{
							values.add(list.getString(elCnt));
							if(list.getString(elCnt).equals(properties.getString("value"))) // Find the default value in the list
								splElPos = elCnt;
						}
						// With userInput the row holds a spinner, a hidden free-text box and an
						// edit icon; the plain string tags "dropdown", "editable" and "editBtn"
						// let the icon's handler find its siblings in the same row.
						if(properties.getBoolean("userInput")) // user can also input their own data
						{
							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(spinnerArrayAdapter);
							editRow.addView(spinner);
							spinner.setTag("dropdown");
							spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
							spinner.setTag(R.id.fleet_component_id, component.getInt("id"));
							if(splElPos != -1)
								spinner.setSelection(splElPos);
							spinner.setOnItemSelectedListener(new PinpointSpinnerListener(this, 0));
							
							EditText editBox = new EditText(this);
							editBox.setText("");
							editBox.setInputType(InputType.TYPE_CLASS_TEXT);
							editBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
							editRow.addView(editBox);
							editBox.setVisibility(View.GONE);
							editBox.setTag("editable");
							editBox.setTag(R.id.fleet_component_id, component.getInt("id"));
							editBox.addTextChangedListener(new FormTextWatcher(this, editBox, 0));
							
							ImageView editIcon = new ImageView(this);
							editIcon.setTag("editBtn");
							editIcon.setImageResource(android.R.drawable.ic_menu_edit);
							editIcon.setOnClickListener(new View.OnClickListener(){
								//to react to user pressing the button
								@Override
								public void onClick(View view) {
									// Swaps the row to free-text mode one way only: the spinner
									// and icon are hidden and nothing here brings them back.
									ViewGroup viewGroup = (ViewGroup) view.getParent();
									viewGroup.findViewWithTag("dropdown").setVisibility(View.GONE);
									EditText editable = (EditText) viewGroup.findViewWithTag("editable");
									editable.setVisibility(View.VISIBLE);
									((ImageView) viewGroup.findViewWithTag("editBtn")).setVisibility(View.GONE);
								}
							});
							editRow.addView(editIcon);
						}
						else
						{
							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
									this, android.R.layout.simple_spinner_item, values);
							spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(spinnerArrayAdapter);
							editRow.addView(spinner);
							spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
							spinner.setTag(R.id.fleet_component_id, component.getInt("id"));
							if(splElPos != -1)
								spinner.setSelection(splElPos);
							
							spinner.setOnItemSelectedListener(new PinpointSpinnerListener(this, 1));
						}
					} else if (type.equals("Switch")) {
						// The checkbox goes into the title row after a spacer of weight 1, which
						// pushes it to the right edge.
						ViewGroup titleRow = ((LinearLayout) newView.findViewById(R.id.title_row));
						View spacer = new View(this);
						spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						titleRow.addView(spacer);
						CheckBox switchBox = new CheckBox(this);
						// The checked state is set before the listener is attached, so the default
						// value does not call setComponentValue or enable the save button.
						switchBox.setChecked(properties.getBoolean("defaultValue"));
						titleRow.addView(switchBox);
						switchBox.setTag(R.id.fleet_component_id, component.getInt("id"));
						switchBox.setOnCheckedChangeListener(this);
					} else if (type.equals("NFC")) {
						// NFC components get no row
						continue;
					} else if(type.equals("GPS")) {
						EditText editBox = new EditText(this);
						editBox.setText(locationText);
						editBox.setTag("GPS");
						// The view id is the component id, so onLocationChanged can pass getId()
						// straight to setComponentValue.
						editBox.setId(component.getInt("id"));
						editBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						editBox.setSingleLine();
						editBox.setHint(R.string.fetching_location);
						editBox.setFocusable(false);
						// Not focusable, so tapping gives a click instead of a keyboard; onClick
						// finds tag "GPS" and does nothing with it.
						editBox.setOnClickListener(this);
						editRow.addView(editBox);
						gpsFields.add(editBox);
					} else if(type.equals("Barcode"))
					{
						EditText editBox = new EditText(this);
						editBox.setText(properties.getString("value"));
						editBox.setTag("Barcode");
						editBox.setId(component.getInt("id"));
						editBox.setSingleLine();
						editBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
						editBox.setHint(R.string.read_qrcode);
						editBox.setFocusable(false);
						editRow.addView(editBox);
						editBox.setOnClickListener(this);
					}
					// Types not matched above still get a row with only the title; a JSONException
					// stops the rest of this form's components, but the page stays in the pager.
					ll.addView(newView);
				}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		}
    }
	
	@Override
	public void onClick(View v) {
		// The save button is matched by id; every other clicked view falls through to the tag
		// check, which handles only barcode fields.
		switch(v.getId()) {
		case R.id.save_pinpoint_event:
			tabBar.setVisibility(View.GONE);
			swipeTab.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);

			// Builds {"fleetId", "formId", "properties": {id: value}}, for example a Switch with
			// id 7 and value true plus a TextField with id 8 and value "abc" give properties {"7":
			// true, "8": "abc"}.
			JSONObject wrkObj = new JSONObject();
			try {
				wrkObj.put("fleetId", fleetId);
				//save the currently active form
				int formId = (int) swipeTab.getChildAt(swipeTab.getCurrentPage()).getTag();
				wrkObj.put("formId", formId);
				JSONObject properties = new JSONObject();
				int formArrayLength = forms.length();
				for (int i = 0; i < formArrayLength; i++){
					if(forms.getJSONObject(i).getInt("formId") == formId){
						JSONArray components = forms.getJSONObject(i).getJSONArray("components");
						for(int j = 0; j < components.length(); j++) {
							JSONObject component = components.getJSONObject(j);
							int key = component.getInt("id");
							// Switch values are sent as booleans and every other type as strings;
							// a component with no "value" property throws here and nothing is
							// sent.
							if(component.getString("type").equals("Switch")){
								boolean componentProps = component.getJSONObject("properties").getBoolean("value");
								properties.put(String.valueOf(key), componentProps);
							}
							else
							{
								String componentProps = component.getJSONObject("properties").getString("value");
								properties.put(String.valueOf(key), componentProps);
							}
						}
					}
				}
				wrkObj.put("properties", properties);
			}
			catch(JSONException e) {
				e.printStackTrace();
				// Nothing is sent; the form comes back as on a failed save.
				progressView.setVisibility(View.GONE);
				tabBar.setVisibility(View.VISIBLE);
				swipeTab.setVisibility(View.VISIBLE);
				break;
			}
			String dataStr = wrkObj.toString();
			// The activity is passed as callback, so the outcome arrives in handleMessage, which
			// either finishes or brings the form back.
			client.enqueue(device.deviceId, -1, 24, dataStr, this);
			break;
		default:
			// Stores the field's id, equal to the component id, before launching the scanner so
			// the result can be routed back to that component in onActivityResult.
			if(v.getTag().equals("Barcode"))
			{
				barcodeComponentId = v.getId();
				Intent intent = new Intent("emb.remuc.android.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(intent, 0);
			}
		}
	}
	
	
	   /**
	    * Writes the scanned text into the component and rebuilds all pages so the barcode field
	    * shows it; a cancelled scan or an unset barcodeComponentId changes nothing.
	    */
	   @Override
	   public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        if (requestCode == 0) {
	            if (resultCode == RESULT_OK) {
	                if(barcodeComponentId != -1)
	                {
						String value = intent.getStringExtra("SCAN_RESULT");
		        		setComponentValue(barcodeComponentId, value);
		        		buildForms(); // just for updating the texts in the form
	                }
	            }
	        }
	    }
	   
	   
	/**
	 * msg.obj is taken as a ServerRequest. Any state other than PINPOINT_EVENT_COMPLETE is treated
	 * as a failure: the progress view is hidden and the tabs and pages come back so the user can
	 * retry.
	 */
	@Override
	public final boolean handleMessage(Message msg) {
    	if (msg == null)
            return false;
    	
    	ServerRequest request = (ServerRequest) msg.obj;
    	if (request.state == RequestState.PINPOINT_EVENT_COMPLETE) {
    		String toast = getResources().getString(R.string.event_saved);
            ((RemucApp) (getApplicationContext())).showToast(toast);
        	finish();
            return true;
    	} else {
    		progressView.setVisibility(View.GONE);
			tabBar.setVisibility(View.VISIBLE);
			swipeTab.setVisibility(View.VISIBLE);
    	}
    	return true;
	}
	
	/**
	 * Reads the component id from the fleet_component_id tag set in buildForms and stores the
	 * boolean, which onClick later sends with getBoolean.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		int id = (int) buttonView.getTag(R.id.fleet_component_id);
		setComponentValue(id, isChecked);
	}
	
	
	/**
	 * Saves forms with the values entered so far, plus the page and pending barcode id, which
	 * onCreate reads back under the same keys.
	 */
	@Override
	public final void onSaveInstanceState(Bundle savedState) {
		savedState.putString("formsStr", forms.toString());
		savedState.putInt("currTab", swipeTab.getCurrentPage());
		savedState.putInt("currBarcodeCompId", barcodeComponentId);
		super.onSaveInstanceState(savedState);
	}
	
	/**
	 * Enables the save button on the page showing now, then writes value into every component with
	 * this id in all forms, not only the first match; a JSONException stops the search where it
	 * happens.
	 */
	public final void setComponentValue(int id, Object value)
	{
		getLocalClassName();
		Objects.toString(value);
		((Button)swipeTab.getChildAt(swipeTab.getCurrentPage()).findViewById(R.id.save_pinpoint_event)).setEnabled(true);
		try {
			int formArrayLength = forms.length();
			for (int i = 0; i < formArrayLength; i++){
				JSONArray formAtI = forms.getJSONObject(i).getJSONArray("components");
				for(int j = 0; j < formAtI.length(); j++) {
					JSONObject component = formAtI.getJSONObject(j);
					if(component.getInt("id") == id)
						component.getJSONObject("properties").put("value", value);
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces only the shown text of the GPS fields with the address; the stored component value
	 * stays the coordinate string set in onLocationChanged.
	 */
	@Override
	public final void onAddressFound(int numListener, String address) {
		locationText = address;
		for(int i = 0; i < gpsFields.size(); i++)
		{
			((EditText) gpsFields.get(i)).setText(locationText);
		}

	}

	/**
	 * Does nothing while no GPS field exists. Each update otherwise stores a detailed string as
	 * the component value, shows "lat, lon" at once, and starts a new reverse-geocode task that
	 * later calls onAddressFound.
	 */
	@Override
	public final void onLocationChanged(Location location) {
		lastLocation = location;
		if(gpsFields.size() > 0 && lastLocation != null)
		{
			String lat = String.valueOf(lastLocation.getLatitude());
			String lon = String.valueOf(lastLocation.getLongitude());
			long timeMillis = lastLocation.getTime();
			// The format has one space, so the split gives the ddMMyy half as parts[0] and the
			// HHmmss half as parts[1]. The result reads "lat:60.1 lon:24.9 date:<ddMMyy>
			// time:<HHmmss>", in the device's default time zone.
			String timeFormat = "ddMMyy HHmmss";
			SimpleDateFormat timeStampFormat = new SimpleDateFormat(timeFormat, Locale.ENGLISH);
			String formatted = timeStampFormat.format(new Date(timeMillis));
			String[] parts = formatted.split(" ");
			String locTxt = "lat:" + lat + " lon:" + lon + " date:" + parts[0] + " time:" + parts[1];
			getLocalClassName();
			for(int i = 0; i < gpsFields.size(); i++)
			{
				setComponentValue(((EditText) gpsFields.get(i)).getId(), locTxt);
			}
			// Shown text is plain "latitude, longitude", e.g. "60.1, 24.9", until the geocoder
			// replaces it.
			locationText = lastLocation.getLatitude() + ", " + lastLocation.getLongitude();
			for(int i = 0; i < gpsFields.size(); i++)
			{
				((EditText) gpsFields.get(i)).setText(locationText);
			}
			geocodeTask = new ReverseGeocodeTask(this, this);
			
			geocodeTask.execute(lastLocation.getLatitude(), lastLocation.getLongitude());
		}

	}
	
	/**
	 * Once connected, this activity is registered for high-accuracy fused location updates; they
	 * arrive in onLocationChanged.
	 */
	@Override
	public final void onConnected(Bundle bundle) {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
	}

	@Override
	public final void onConnectionSuspended(int i) {}

	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {}

	/**
	 * Connects each time the screen becomes visible; locationClient is null when permission has
	 * not been granted.
	 */
	@Override
	public final void onResume(){
	    super.onResume();
	    if(null != locationClient)
	    	locationClient.connect();
	}

	/**
	 * Disconnecting stops location updates while the screen is not visible.
	 */
	@Override
	public final void onPause(){
	    if(null != locationClient)
	    	locationClient.disconnect();
	    super.onPause();
	}
}
