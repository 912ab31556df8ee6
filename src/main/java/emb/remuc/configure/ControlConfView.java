/*
 * Edits one stored control on a preference screen. onCreate looks up the control in the
 * application's device store by the "controlId" extra and fills three entries: the name editor,
 * the active-state list (input controls only) and a read-only port summary taken from the
 * control's first state-0 block. onPreferenceChange writes name and state edits into the control,
 * saves it through the store and sets a result code for the calling activity. The icon entry
 * starts ImageSelector with request code 1, and onActivityResult saves the icon it returns.
 * Listeners are attached only when a valid control id arrives, so the handlers run only after
 * control and store are set.
 */
package emb.remuc.configure;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import app.data.ControlBlock;
import app.data.RemuDatabase;
import app.data.TimerButton;
import app.data.TimerMessage;

import emb.remuc.ImageSelector;
import emb.remuc.R;
import emb.remuc.RemucApp;

import insets.InsetsListener;

import java.util.ArrayList;

/**
 * Configuration view for a specific control data set.
 */
public class ControlConfView 
extends PreferenceActivity 
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * These fields are filled in onCreate only for a control id of zero or more; the change and
     * result handlers depend on them.
     */
    public EditTextPreference nameEditor = null;
	public ListPreference activeStatePreference = null;
	public TimerButton control = null;
	public RemuDatabase store = null;
	/**
	 * Paired with stateLabels by index, so value "0" shows the low label and "1" the high one;
	 * onPreferenceChange parses the value back into that index.
	 */
	public final CharSequence[] stateValues = {"0", "1"};
	public CharSequence[] stateLabels;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load preferences xml layout
		addPreferencesFromResource(R.xml.control_conf_view);
		// See which control is active
		Bundle extras = getIntent().getExtras();		// Returns null if we restart view
		// Without extras the screen keeps its XML defaults and no listeners are attached.
		if (extras!=null) {
			int controlId = extras.getInt("controlId");
			if (controlId>=0) {
                Resources resources = this.getResources();
                stateLabels = new CharSequence[2];
                stateLabels[0] = resources.getString(R.string.low);
                stateLabels[1] = resources.getString(R.string.high);
		    	store = ((RemucApp) getApplication()).deviceStore;
                control = store.getControl(null, controlId);
                nameEditor = (EditTextPreference) findPreference("name");
                nameEditor.setSummary(control.name);
                nameEditor.setText(control.name);
                nameEditor.setOnPreferenceChangeListener(this);
				Preference iconSettingButton = (Preference) findPreference("control_icon");
				iconSettingButton.setOnPreferenceClickListener(this);
				activeStatePreference = (ListPreference) findPreference("control_active_state");
				// Mode 1 is an input
				if (control.mode == 1) {
					activeStatePreference.setEntries(stateLabels);
					activeStatePreference.setEntryValues(stateValues);
					// activeState indexes stateLabels directly, so it must be -1 (unset) or 0/1;
					// any other value throws here.
					int state = control.activeState;
					if (state!=-1) {
						activeStatePreference.setValueIndex(state);
						activeStatePreference.setSummary((CharSequence) stateLabels[state]);
					}
					activeStatePreference.setOnPreferenceChangeListener(this);
				} else {
					PreferenceScreen preferenceScreen = this.getPreferenceScreen();
					// Removing the entry for non-input controls means its change listener is never
					// registered.
					preferenceScreen.removePreference(activeStatePreference);
				}
				Preference portPreference = (Preference) findPreference("port");
				// Mode 0 is an output
				if (control.mode==0) {
					portPreference.setTitle(resources.getString(R.string.output));
				} else {
					portPreference.setTitle(resources.getString(R.string.input));
				}
                // Stays null when no block has state 0, which leaves the XML summary of the port
                // entry unchanged.
                String port = null;
                ArrayList<ControlBlock> blocks = control.entries;
                for (int i=0; i<blocks.size(); i++) {
                    ControlBlock block = blocks.get(i);
                    if ((block.state==0) && (control.mode==0)) {
                    	// Output port is taken from the block's command with spaces removed, e.g.
                    	// "OUT 1 ON" gives "OUT1".
                    	port = block.firstAction.text.replace(" ","").substring(0, 4);
                        break;
                    } else if ((block.state==0) && (control.mode==1)) {
                    	// For inputs the port is the first three characters of the first action's
                    	// text, taken without removing spaces.
                    	port = ((TimerMessage) block.actions.get(0)).text.substring(0, 3);
                        break;
                    }
                }
                if (port!=null) {
                	portPreference.setSummary(port);
                }
			}
		}
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // The result is set before the key is checked, so the caller sees a modification for any
        // change that reaches this handler.
        setResult(Activity.RESULT_FIRST_USER+1, new Intent());
        if (key.equals("name")) {
        	control.name = ((String) newValue);
            nameEditor.setSummary(control.name);
            nameEditor.setText(control.name);
        } else if (key.equals("control_active_state")) {
        	CharSequence label;
        	// newValue comes from stateValues, so it parses to 0 or 1 and can index stateLabels
        	// directly.
        	int state = Integer.valueOf((String) newValue);
        	control.activeState = state;
        	label = (CharSequence) stateLabels[state];
        	activeStatePreference.setSummary(label);
        	activeStatePreference.setValueIndex(state);
        }
        if (store!=null) {
            store.updateControl(control);
        }
        // Returning false stops the framework from persisting newValue itself; the shown values
        // are set above and the control is saved through the store instead.
        return false;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals("control_icon")) {
            Intent intent = new Intent(this, ImageSelector.class);
            startActivityForResult(intent, 1);
        } else {
        	return false;		// Signal, click was not handled
        }
		return true;
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Matches the request code used when ImageSelector is started in onPreferenceClick.
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// -1 means no icon was returned; the control keeps its current icon.
				int icon = extras.getInt("icon", -1);
				if (icon!=-1) {
					control.image = icon;
					store.updateControl(control);
				}
			}
			break;
		}
	}

    @Override
    public final void setContentView(int layoutResID) {
        // Stacks a toolbar tinted with the theme's colorPrimary above the inflated preference
        // layout in a vertical LinearLayout.
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);

        androidx.appcompat.widget.Toolbar toolbar = new androidx.appcompat.widget.Toolbar(this, null);
        android.util.TypedValue typedValue = new android.util.TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        toolbar.setBackgroundColor(typedValue.data);
        toolbar.setTitle(getResources().getString(R.string.edit));
        layout.addView(toolbar);

        View content = getLayoutInflater().inflate(layoutResID, layout, false);
        layout.addView(content);
        
        // From API 35 the insets listener applies the window insets to the layout, and the
        // content's own padding is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            layout.setOnApplyWindowInsetsListener(new InsetsListener(1));
            content.setPadding(0, 0, 0, 0); 
        }

        super.setContentView(layout);
    }
}
