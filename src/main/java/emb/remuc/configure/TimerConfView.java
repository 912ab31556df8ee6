/*
 * Lets the user create or edit one timer of a device control on a preference screen, then hands
 * the result back to the calling activity. onCreate reads the device and control ids. It then
 * either builds a new TimerData with defaults or loads an existing one from the application's
 * database, and fills the preferences from it. The duration, comfort and max-duration preferences
 * are built in code so that setTimerMode can swap them in and out between simple and departure
 * modes. Each preference change is written straight into the timer, and per-control defaults go
 * into the RemuPrefs shared preferences. The done button inserts or updates the timer and finishes
 * with result code 1; the remove button finishes with result code 2 and the timer's index, leaving
 * the removal to the caller.
 */
package emb.remuc.configure;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import emb.remuc.R;
import emb.remuc.RemucApp;
import emb.remuc.SeekbarPref;
import emb.remuc.TimePickerPref;
import emb.remuc.TimerLocationPref;
import emb.remuc.TimerRepeatDialogPref;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.data.RepeatDay;
import app.data.LocationCallback;
import app.data.ReverseGeocodeTask;
import app.data.TimerData;
import app.data.RemuDatabase;
import app.data.DeviceModel;

/**
 * Acts as its own listener for preference changes, button clicks and reverse geocode results; its
 * state lives in the public fields below and is filled in onCreate.
 */
public class TimerConfView extends PreferenceActivity  implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, View.OnClickListener, LocationCallback
{
	/**
	 * Id of the control whose timers are edited; it is passed to the database calls and appended
	 * to the per-control default keys such as duration.
	 */
	public int controlId = -1;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public TimePickerPref startTimePref = null;
    public TimePickerPref durationPref = null;
    public TimerRepeatDialogPref repeatPref = null;
    public TimePickerPref maxDurationPref = null;
    public SeekbarPref comfortPref = null;
    /**
     * Mirror of timer.repeatDays with one bit per weekday; zero marks a one-off timer and makes
     * the done button add the single extra.
     */
    public byte repeatDays = 0;
    public boolean isNewTimer = false;
    public TimerData timer = null;
    public RemuDatabase timerStore = null;
    /**
     * Position of the edited timer in the list returned by getTimers; stays -1 for a new timer and
     * is sent back on removal.
     */
    public int timerIndex = -1;
    public TimerLocationPref locationPref;
    /**
     * Coordinates last shown in the location preference, read by the map click listener and by
     * onAddressFound.
     */
    public double latitude;
    public double longitude;
    public ReverseGeocodeTask geocodeTask;
    /**
     * Set when the caller passes OUTA; hides the mode choice and forces simple mode at the end of
     * onCreate.
     */
    public boolean hideTypeChoice = false;
    
    /** 
     * Shows the repeat preference summary with chosen days of week instead of only "Repeat" 
     * with no information about the actual selection. 
     * @param repeatDays the byte flag for selected days in repeat preference
     */
    public final void showRepeatDays(byte repeatDays)
    {
        Calendar cal = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("EEE", Locale.getDefault());

        //now cal is at first day of week, depending on user's region settings
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        String days = "";
        // Bit n stands for Calendar day n+1, so Sunday is bit 0 and Saturday bit 6; e.g. 3 selects
        // Sunday and Monday, which a Monday-first locale lists with Monday first and Sunday last.
        for(int i=0; i < 7; i++)
        {
            //if the day is checked, it's byte flag will be 1 at the corresponding position
            if( ((repeatDays >> ((cal.get(Calendar.DAY_OF_WEEK)-1))&(byte)1) == 1) )
            {
                days += df.format(cal.getTime()) + ", ";
            }
            // roll wraps within the week without touching other fields, so seven steps visit each
            // day once starting from the locale's first day.
            cal.roll(Calendar.DAY_OF_WEEK, 1);
        }
        // Any selected day adds a short name plus a comma and a space, so trimming only happens
        // when something was added.
        if(days.length() > 3)
            //chop off the trailing comma and space
            days = days.substring(0, days.length()-2);

        // With no bit set the string stays empty and the one-off text is shown instead.
        if(days.length() < 2)
            days = getResources().getString(R.string.addTimerPage_OnlyOnce);

        /* this is the summary for the preference, that the user sees beneath the preference
         * title */              
        repeatPref.setSummary(days);
    }
    
    /**
     * Mode 0 is a plain start-time timer with a duration; mode 1 uses a departure time with
     * comfort level and max duration instead. Both reveal the done button and the list, which
     * onCreate hides for a new timer until a mode is picked; any other value changes nothing.
     */
    public final void setTimerMode(int mode)
    {
    	PreferenceGroup screen = getPreferenceScreen();
    	switch(mode)
    	{
    	case 0:
    		timer.departureMode = 0;
    		startTimePref.setTitle(R.string.start_time);
    		startTimePref.setDialogTitle(R.string.start_time);
    		// Adding and removing on the screen decides which of the code-built preferences
    		// appear; they start off the screen.
    		screen.addPreference(durationPref);
    		screen.removePreference(comfortPref);
    		screen.removePreference(maxDurationPref);
    		findViewById(R.id.timer_conf_done).setVisibility(View.VISIBLE);
    		findViewById(android.R.id.list).setVisibility(View.VISIBLE);
    		break;
    	case 1:
    		timer.departureMode = 1;
    		startTimePref.setTitle(R.string.departure_time);
    		startTimePref.setDialogTitle(R.string.departure_time);
    		screen.removePreference(durationPref);
    		screen.addPreference(comfortPref);
    		screen.addPreference(maxDurationPref);
    		findViewById(R.id.timer_conf_done).setVisibility(View.VISIBLE);
    		findViewById(android.R.id.list).setVisibility(View.VISIBLE);
    		break;
    	}
    }
    	
    /**
     * Receives the address for the coordinates held in latitude and longitude; which is not used.
     * The name goes into the timer, so the next insert or update stores it.
     */
    @Override
	public final void onAddressFound(int which, String address)
	{
		// sync timerlocation name with timer object
		timer.locationName = address;
		locationPref.setLocation(latitude, longitude, address);
	}


	@Override
	public void onClick(View v)
	{
		if (v instanceof Button)
		{
			switch(v.getId())
			{
			// The done button stores the timer and reports which item changed.
			case R.id.timer_conf_done:
				long lastId = -1;
				Intent res = new Intent();
				if (isNewTimer)
				{
					// new timer
					timer.checked = true;
					// A new timer is stored as checked; the id returned by insertTimer becomes the
					// reported item id unless it is -1.
					lastId = timerStore.insertTimer(controlId, timer);
					res.putExtra("new", true);
				}
				else
				{
					timerStore.updateTimer(timer.key, timer);
				}
				// For an update, or an insert that returned -1, the timer's own key is reported
				// instead.
				if (lastId == -1)
					res.putExtra("itemId", (long)timer.key);
				else
					res.putExtra("itemId", lastId);
				if (repeatDays == 0) 
					res.putExtra("single", true);
				
				// Result 1 means saved, with single telling the caller the timer does not repeat;
				// result 2 below asks the caller to remove the timer at currentTimerId.
				setResult(1, res);
				finish();
				break;
				
			case R.id.timer_remove:
				Intent intent = new Intent();
				intent.putExtra("currentTimerId", timerIndex);
				setResult(2, intent);
				finish();
				break;
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.timer_conf_view);
        setContentView(R.layout.timer_conf_view);
		Toolbar mToolbar = findViewById(R.id.toolbar_timer_conf);
		mToolbar.setTitle(getResources().getString(R.string.timers_for));
        View v = findViewById(R.id.timer_conf_view);
        
        // Pads the root view by the system bar insets and passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets paddings to the view.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Return CONSUMED if you don't want the window insets to keep passing
            // down to descendant views.
            return windowInsets;

        } );
        

		Bundle extras = getIntent().getExtras();
		int deviceId = -1;
		Calendar cal = Calendar.getInstance();
        SharedPreferences settings = this.getSharedPreferences("RemuPrefs", 0);
        // Both ids must be non-negative; otherwise onCreate returns before any preference is set
        // up.
        if (extras != null)
		{
			deviceId = extras.getInt("deviceId");
			controlId = extras.getInt("controlId");
			if (deviceId >= 0 && controlId >= 0)
			{
				timerStore = ((RemucApp)getApplication()).deviceStore;
				ArrayList<TimerData> timers = timerStore.getTimers(controlId);
	        	// A new timer starts with the list and done button hidden so that the user first
	        	// picks a mode.
	        	if (extras.getBoolean("new", false))
	        	{
	    			this.setTitle(" "+ getResources().getString(R.string.add_timer));
	    			findViewById(android.R.id.list).setVisibility(View.GONE);
	    	        // Integer division makes the round a no-op: minute 12 gives 16/5=3, so
	    	        // 15+5=20; minute 58 gives 65, which the lenient calendar moves to 5 past the
	    	        // next hour.
	    	        cal.set(Calendar.MINUTE, Math.round((cal.get(Calendar.MINUTE)+4)/5)*5+5); // round up to the next 5 minutes, plus 5
	    	        Date startTime = cal.getTime();
	    	        // The stored default is in minutes and set as the minute field, so 90 becomes
	    	        // 01:30 once the calendar normalises; only hour and minute are read later.
	    	        cal.set(0, 0, 0, 0, settings.getInt("duration"+controlId, 60)); // 1 hour time as default
	    	        Date duration = cal.getTime();
	    	        timer = new TimerData(controlId,-1);
	    	        timer.alarmTime = startTime;
	    	        timer.duration = duration;
	    	        timer.repeatDays = 0;
	    	        isNewTimer = true;
	        	}
	        	else
	        	{
	        		this.setTitle(" "+ getResources().getString(R.string.timer));
	        		timerIndex = extras.getInt("controlTimerIndex");
	        		// Edits the TimerData held in the list from getTimers, which the done button
	        		// later passes to updateTimer.
	        		timer = timers.get(timerIndex);
	        	}
	        	if (extras.getBoolean("OUTA", false))
	        	{
	        		findViewById(R.id.type_ll).setVisibility(View.GONE);
	        		hideTypeChoice = true;
	        	}
			}
			else
			{
				return;
			}
		}
        
        // Shows alarmTime as HH:mm and preloads the picker's hour and minute; the same calendar is
        // reused below for each value.
        startTimePref = (TimePickerPref)findPreference("time"); 
        startTimePref.setSummary(timeFormat.format(timer.alarmTime));
        cal.setTime(timer.alarmTime);
        startTimePref.hour = cal.get(Calendar.HOUR_OF_DAY);
        startTimePref.minute = cal.get(Calendar.MINUTE);
        startTimePref.setOnPreferenceChangeListener(this); 
        
        Date duration = timer.duration;
        if (duration != null) cal.setTime(duration);
        // A missing or 0:00 duration is replaced by the last chosen duration for this control so
        // the picker never starts at zero.
        if (duration == null || (cal.get(Calendar.HOUR_OF_DAY)==0 && cal.get(Calendar.MINUTE)==0))
        {
            cal.set(0, 0, 0, 0, settings.getInt("duration"+controlId, 60)); // 1 hour time as default
            duration = cal.getTime();
        }
        // Built in code rather than from XML so that setTimerMode can add and remove it;
        // allowZeroTime false keeps 0:00 from being picked.
        durationPref = new TimePickerPref(this, null);
        durationPref.setKey("duration");
        durationPref.setTitle(R.string.duration);
        durationPref.setDialogTitle(R.string.duration);
        durationPref.allowZeroTime = false;
        durationPref.setSummary(timeFormat.format(duration));
        durationPref.hour = cal.get(Calendar.HOUR_OF_DAY);
        durationPref.minute = cal.get(Calendar.MINUTE);
        durationPref.setOnPreferenceChangeListener(this);
        
        repeatPref = (TimerRepeatDialogPref)findPreference("repeat");
        byte weekdays = timer.repeatDays;
        ArrayList<RepeatDay> items = repeatPref.dayItems;
        for (int i=0; i<7; i++)
        {
        	// Uses the same bit layout as showRepeatDays, indexed by each item's day, so items
        	// must hold ids 1..7.
        	if( (weekdays >> (items.get(i).day-1) & (byte)1) == 1 )
        	{
        		items.get(i).checked = true;
        	}
        }
        showRepeatDays(timer.repeatDays);
        repeatDays = timer.repeatDays;
        repeatPref.setOnPreferenceChangeListener(this);
        
        int comfort = timer.comfortLevel;
        // A level of 0 counts as unset and takes the control's last chosen level, default 5, which
        // is also written into the timer.
        if (comfort == 0)
        {
        	comfort = settings.getInt("comfortlevel"+controlId, 5);
        	timer.comfortLevel = comfort;
        }
        comfortPref = new SeekbarPref(this, null);
        comfortPref.setKey("comfortlevel");
        comfortPref.setTitle(R.string.comfort_level);
        comfortPref.setDialogTitle(R.string.comfort_level);
        comfortPref.setOnPreferenceChangeListener(this);
        // Progress is set one below the level, so level 5 gives 4, with max 9.
        comfortPref.progress = comfort-1;
        if (comfortPref.seekBar != null)
        	comfortPref.seekBar.setProgress(comfort);
        comfortPref.max = 9;
        comfortPref.setSummary(String.valueOf(comfort));
        
        int maxdur = timer.maxDuration;
        // Max duration is in seconds; 0 counts as unset and takes the control's default of 3600.
        if (maxdur == 0)
        {
	        maxdur = settings.getInt("maxduration"+controlId, 3600);
	    	timer.maxDuration = maxdur; 
        }
        String maxdurC;
        // Split into hours and minutes for the summary and picker: 5400 gives 1 and 30 and the
        // text 1:30; 2700 gives 0 and 45, shown as 0:45.
        int maxdurH = maxdur/3600;
        int maxdurM;
        if (maxdurH > 0)
        	maxdurM = (maxdur%3600)/60;
        else
        	maxdurM = maxdur/60;
        maxdurC = maxdurH+":"+String.format(Locale.US, "%02d", maxdurM);
        maxDurationPref = new TimePickerPref(this, null);
        maxDurationPref.setKey("maxduration");
        maxDurationPref.setTitle(R.string.max_duration);
        maxDurationPref.setDialogTitle(R.string.max_duration);
        maxDurationPref.allowZeroTime = false;
        maxDurationPref.setOnPreferenceChangeListener(this);
        maxDurationPref.setSummary(maxdurC);
        maxDurationPref.hour = maxdurH;
        maxDurationPref.minute = maxdurM;

        DeviceModel device = timerStore.getDevice(deviceId);
        // do we have geofencing available?
        boolean geoFencing = false;
        if (device != null)
        	geoFencing = device.gpsState == 2; 

        locationPref = (TimerLocationPref)findPreference("location");
        
        // The location preference only appears for an existing timer that has a latitude.
        if (isNewTimer || timer.getLatitude() == null)
        	getPreferenceScreen().removePreference(locationPref);
        else
        {
        	locationPref.canShowDialog = isNewTimer;

	    	Double lat, longitude;
	        lat = timer.getLatitude();
	        longitude = timer.getLongitude();
	    	if (isNewTimer)
	    	{
	    		locationPref.setOnPreferenceChangeListener(this);
	    		lat = device.latitude;
	    		longitude = device.longitude;
	    	}
		    // The coordinates are first shown as plain "lat, long" text and copied into the fields
		    // used by the map listener and onAddressFound.
		    if (lat != null && longitude != null)
		    {
		        if (locationPref != null)
		        {
		        	locationPref.setLocation(lat, longitude, lat+", "+longitude);
		        	latitude = lat;
		        	this.longitude = longitude;
		        }
		    	locationPref.setEnabled(true);
		    	locationPref.setOnPreferenceClickListener(new MapClickListener());
		    	// Without a saved name a reverse geocode runs and reports back through
		    	// onAddressFound; a saved name is shown directly.
		    	if (timer.locationName == null)
		    	{
		    		if (geocodeTask == null)
		    			geocodeTask = new ReverseGeocodeTask(this, this);
		    		geocodeTask.execute(lat, longitude);
		    	}
		    	else
		    		locationPref.setLocation(lat, longitude, timer.locationName);
		    }
		    else locationPref.setEnabled(false);
        }
        
        if (!isNewTimer)
        {
        	// Clicks the radio button for the stored mode as if the user had, so the existing
        	// timer opens in the same mode it was saved with.
        	View rb = (timer.departureMode == 0)? findViewById(R.id.radio_simple):findViewById(R.id.radio_smart);
        	rb.performClick();
        }
        
        Button doneBtn = (Button)findViewById(R.id.timer_conf_done);
        if (doneBtn != null)
        {
        	doneBtn.setOnClickListener(this);
        	// Hidden for a new timer until setTimerMode shows it.
        	doneBtn.setVisibility((isNewTimer)?View.GONE:View.VISIBLE);
        }
        Button btn = (Button)findViewById(R.id.timer_remove);
        // The remove button is only wired up for an existing timer, because a new one has no index
        // to remove.
        if (btn != null  && !isNewTimer)
        {
        	btn.setVisibility((isNewTimer)?View.GONE:View.VISIBLE);
        	btn.setOnClickListener(this);
        }
        // Runs after the radio click above, so a hidden mode choice always ends in simple mode,
        // even for a stored departure timer.
        if (hideTypeChoice)
        	setTimerMode(0);
	}

    /** called when a preference setting has been changed. 
     * Save the new preference values to this.timer and remember
     * duration, max duration and comfort level as defaults.
     * */
	@Override
	public final boolean onPreferenceChange(Preference pref, Object value)
	{
		// Every branch returns false, so the framework never stores the value itself; the timer
		// and the summaries are updated here by hand.
		String prefKey = pref.getKey();
		Calendar cal = Calendar.getInstance();
        SharedPreferences settings = this.getSharedPreferences("RemuPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
		if (prefKey.equals("time"))
		{
			// Pickers deliver H:M text; only the time of day matters, since the date fields are
			// fixed.
			String sTime = (String)value;
			String[] time = sTime.split(":");
			cal.set(0, 0, 0, Integer.valueOf(time[0]), Integer.valueOf(time[1]));
			startTimePref.setSummary(timeFormat.format(cal.getTime()));
			timer.alarmTime = cal.getTime();
		}
		else if (prefKey.equals("duration"))
		{
			// save the new duration in prefs
			String sTime = (String)value;
			String[] time = sTime.split(":");
			
			// A 0:0 duration is refused and the previous one kept.
			if (time[0].equals("0") && time[1].equals("0"))
				return false;
			
			// Despite its name this is minutes: 1:30 gives 90, which the minute field turns into
			// 01:30 and which matches the minutes read back as the default in onCreate.
			int seconds = Integer.valueOf(time[0])*60+Integer.valueOf(time[1]);
			cal.set(0, 0, 0, 0, seconds);
			durationPref.setSummary(timeFormat.format(cal.getTime()));
			timer.duration = cal.getTime();
			// remember this as last chosen duration
			editor.putInt("duration"+controlId, seconds);
			editor.commit();
		}
		else if (prefKey.equals("repeat"))
		{
			// The repeat dialog delivers a Byte in the same bit layout that showRepeatDays reads.
			byte repeatDays = (Byte)value;
            showRepeatDays(repeatDays);
            // keep the received repeat days setting on hand
            this.repeatDays = repeatDays;
            timer.repeatDays = repeatDays;
		}
		else if (prefKey.equals("maxduration"))
		{
			// save the new duration in prefs
			String sTime = (String)value;
			String[] time = sTime.split(":");
			// Max duration is kept in seconds in timer.maxDuration and in prefs, unlike the duration
			// default which is kept in minutes; e.g. "1:30" gives 5400.
			int seconds = (Integer.parseInt(time[0])*60+Integer.parseInt(time[1]))*60; 
			timer.maxDuration = seconds;
			// The calendar here only formats the HH:mm summary.
			cal.set(0, 0, 0, Integer.valueOf(time[0]), Integer.valueOf(time[1]));
			maxDurationPref.setSummary(timeFormat.format(cal.getTime()));
			// remember this as last chosen duration
			editor.putInt("maxduration"+controlId, seconds);
			editor.commit();
		}
		else if (prefKey.equals("comfortlevel"))
		{
			// remember last chosen comfort level
			int comfort = (Integer)value;
			// The seekbar delivers the level as an Integer, which is saved both to the timer and
			// as the control's default.
			timer.comfortLevel = comfort;
			comfortPref.setSummary(String.valueOf(value));
			editor.putInt("comfortlevel"+controlId, comfort);
			editor.commit();
		}
		
		return false;
	}
	
	
	@Override
	public final boolean onPreferenceClick(Preference arg0)
	{
		// Returning false leaves the click to the preference's own handling.
		return false;
	}
	
	/**
	 * Maps the two radio buttons to modes 0 and 1; other views are ignored.
	 */
	public void onRadioButtonClicked(View view)
	{
		switch (view.getId())
		{
			case R.id.radio_simple:
				setTimerMode(0);
				break;
			case R.id.radio_smart:
				setTimerMode(1);
				break;
		}
	}
	
	// opens the timer location in a map app
	private class MapClickListener implements Preference.OnPreferenceClickListener
	{
		@Override
		public boolean onPreferenceClick(Preference pref)
		{
			// Builds a geo URI from the stored fields, e.g. 48.1 and 11.5 give "geo:48.1,
			// 11.5?q=48.1, 11.5", and lets an app handling ACTION_VIEW show it.
			String geoUri = "geo:"+latitude+", "+longitude+"?q="+latitude+", "+longitude;
			Uri uri = Uri.parse(geoUri); 
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			return true;
		}
	};
}
