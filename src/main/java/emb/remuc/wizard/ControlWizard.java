/*
 * Lets the user add a new control to one device: either a switch tied to an output or an indicator
 * tied to an input. onCreate reads the device's status line and offers only the outputs and inputs
 * that no existing control already uses. It closes at once if there is no status line or nothing
 * is free. The type spinner switches which pickers are shown. The icon button opens ImageSelector,
 * and onActivityResult stores the chosen icon. The create button builds a TimerButton from linked
 * ControlBlock states, stores it in the device database and finishes.
 */
package emb.remuc.wizard;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import insets.InsetsListener;

import emb.remuc.ImageSelector;
import emb.remuc.R;
import emb.remuc.RemucApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import app.data.TimerMessage;
import app.data.TimerButton;
import app.data.RemuDatabase;
import app.data.DeviceModel;
import app.data.RemoteRequestQueue;
import app.data.ControlBlock;

public class ControlWizard extends AppCompatActivity implements
	AdapterView.OnItemSelectedListener,
	View.OnClickListener
{
	/**
	 * Every exit reports this result, except the one where no free output or input remains, which
	 * reports RESULT_OK.
	 */
	public static final int DEFAULT_CODE = RESULT_CANCELED;

	/**
	 * Looked up from the "deviceId" extra. Its statusLine supplies both the free choices and the
	 * starting state of the new control.
	 */
	public DeviceModel device = null;

	public Spinner typeSpinner;
	public Spinner outputSpinner;
	public Spinner inputSpinner;
	public TextView ioText;
	/**
	 * Shown on the icon button and passed to the new TimerButton. The ImageSelector result
	 * replaces it.
	 */
	public int iconRes = R.drawable.warming_on;

	/**
	 * Starts with the switch and indicator labels, but either may be removed in onCreate.
	 * Positions are therefore read back through this adapter rather than assumed.
	 */
	public ArrayAdapter typeAdapter = null;

	public Spinner activeStateSpinner;
	/**
	 * Position 0 is the high label and position 1 the low label. onClick maps position 0 to
	 * activeState 1.
	 */
	public ArrayAdapter stateAdapter = null;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The starting intent must carry an int extra "deviceId".
		Bundle bundle = getIntent().getExtras();

		setContentView(R.layout.control_wizard);

		// Set custom action-bar
		setSupportActionBar(findViewById(R.id.toolbar_control_wizard));
		Objects.requireNonNull(getSupportActionBar()).setTitle(getResources().getString(R.string.add_control));

		// Insets listener for the wrapper
		final View wrapper = findViewById(R.id.control_wizard_wrapper);
		ViewCompat.setOnApplyWindowInsetsListener(wrapper, new InsetsListener(24));

		RemucApp remuc = (RemucApp)getApplication();
		int deviceId = bundle.getInt("deviceId");
		device = remuc.deviceStore.getDevice(deviceId);

		// Set early so that a finish in the no-status branch reports the default result.
		setResult(DEFAULT_CODE);

		//
		// Only create, if there are outputs or inputs without assigned control
		//
		String status = device.statusLine;
		if (status != null && status.length()>0) {
			// Tokens are space-separated NAME:VALUE pairs, sorted so both spinners list labels in
			// order. For example, "OUT2:ON IN1:LOW OUT1:OFF" sorts to IN1, OUT1, OUT2.
			ArrayList<String> s = new ArrayList<>(Arrays.asList(status.split(" ")));
			Collections.sort(s);

			outputSpinner = findViewById(R.id.wizard_item_output_spinner);
			inputSpinner = findViewById(R.id.wizard_item_input_spinner);
			ArrayAdapter outputAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
			outputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ArrayAdapter inputAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
			inputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
			typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Resources res = getResources();
			typeAdapter.add(res.getString(R.string.mainPage_Switch));
			typeAdapter.add(res.getString(R.string.mainPage_Indicator));

			stateAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
			stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stateAdapter.add(getResources().getString(R.string.high));
			stateAdapter.add(getResources().getString(R.string.low));

			// Only the part before the first colon is kept. "OUT1:OFF" adds OUT1 to outputs and
			// "IN1:LOW" adds IN1 to inputs. OUTA, ING and any other tokens are skipped.
			for (String w : s) {
				String[] temp = w.split(":");
				String t = temp[0];
				if (t.startsWith("OUT") && !t.equals("OUTA")) {
					outputAdapter.add(t);
				} else if (t.startsWith("IN") && !t.equals("ING")) {
					inputAdapter.add(t);
				}
			}

			// Removes labels that existing controls already use, checking only the first state-0
			// block of each control. For a switch, the first four characters of the firstAction
			// with spaces removed are taken: "OUT 1 ON" becomes "OUT1ON" and then "OUT1". For an
			// indicator, the first three characters of its first action are taken: "IN1:LOW"
			// becomes "IN1". These match the texts that onClick builds.
			final ArrayList<TimerButton> items = remuc.deviceStore.getControls(device);
			for (int i = 0; i < items.size(); i++) {
				TimerButton t = items.get(i);
				ArrayList<ControlBlock> blocks = t.entries;
				for (int ii = 0; ii < blocks.size(); ii++) {
					ControlBlock block = blocks.get(ii);
					if (block.state == 0 && t.mode == 0) {
						outputAdapter.remove(block.firstAction.text.replace(" ", "").substring(0, 4));
						break;
					} else if (block.state == 0 && t.mode == 1) {
						inputAdapter.remove(block.actions.get(0).text.substring(0, 3));
						break;
					}
				}
			}

			outputSpinner.setAdapter(outputAdapter);
			inputSpinner.setAdapter(inputAdapter);

			typeSpinner = findViewById(R.id.wizard_item_type_spinner);
			typeSpinner.setAdapter(typeAdapter);
			typeSpinner.setOnItemSelectedListener(this);

			// With no free output, the switch type disappears and the indicator becomes position
			// 0.
			if (outputAdapter.getCount() == 0) {
				// Remove entry from the list
				typeAdapter.remove(res.getString(R.string.mainPage_Switch));
				typeAdapter.notifyDataSetChanged();
				typeSpinner.setSelection(0);
			}
			if (inputAdapter.getCount() == 0) {
				// Remove entry from the list
				typeAdapter.remove(res.getString(R.string.mainPage_Indicator));
				typeAdapter.notifyDataSetChanged();
				typeSpinner.setSelection(0);
			}
			// Nothing free to assign, so the activity closes before any of the views below are
			// wired.
			if (outputAdapter.getCount() == 0 && inputAdapter.getCount() == 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				activeStateSpinner = findViewById(R.id.wizard_active_state_spinner);
				activeStateSpinner.setAdapter(stateAdapter);
				activeStateSpinner.setOnItemSelectedListener(this);

				// Buttons
				final Button create = findViewById(R.id.wizard_control_create_button);
				create.setOnClickListener(this);

				// Image button
				ImageButton closeIcon = findViewById(R.id.wizard_item_icon_button);
				closeIcon.setImageResource(iconRes);
				closeIcon.setOnClickListener(this);

				ioText = findViewById(R.id.wizard_item_io_text);
			}
		} else {
			// No status available!
			finish();
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		// Request code 1 matches the ImageSelector launch in onClick. A result without an "icon"
		// extra falls back to alarm_on.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				iconRes = returnedIntent.getIntExtra("icon", R.drawable.alarm_on);

				ImageButton icon = findViewById(R.id.wizard_item_icon_button);
				icon.setImageResource(iconRes);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.wizard_control_create_button) {
			String text;
			TimerButton tButton;
			EditText et = findViewById(R.id.wizard_control_name_et);
			RemucApp remuc = (RemucApp)getApplicationContext();
			RemuDatabase db = remuc.deviceStore;
			Resources res = getResources();
			// The selected label is read from the adapter because removals in onCreate shift
			// positions.
			int index = typeSpinner.getSelectedItemPosition();
			String type = (String)typeAdapter.getItem(index);
			if (type.equals(res.getString(R.string.mainPage_Switch))) {
				String output = (String) outputSpinner.getSelectedItem();
				// The last character is the output number, so "OUT3" gives "3".
				String outNo = output.substring(output.length() - 1);
				tButton = new TimerButton(device, this, iconRes, 1);
				text = et.getText().toString();

				tButton.mode = 0;
				// create the actions
				ControlBlock startBlock = new ControlBlock();
				ControlBlock stopBlock = new ControlBlock();
				startBlock.state = 1;
				stopBlock.state = 0;
				tButton.addEntry(startBlock);
				tButton.addEntry(stopBlock);

				TimerMessage start = new TimerMessage();
				TimerMessage start_issue = new TimerMessage();
				TimerMessage stop = new TimerMessage();
				TimerMessage stop_issue = new TimerMessage();

				// Two forms are needed: the command form has a space ("OUT 3") and the status
				// label has none ("OUT3").
				String action = "OUT " + outNo;
				String expectation = "OUT" + outNo;
				// get the current status
				tButton.selectEntry(stopBlock, false);

				// out can be defined but there may not be a matching status entry
				for (String s : device.statusLine.split(" ")) {
					String[] temp = s.split(":");
					if (temp[0].equals(expectation)) {
						if (temp[1].equals("ON")) {
							tButton.selectEntry(startBlock, false);
						} else {
							tButton.selectEntry(stopBlock, false);
						}
						break;
					}
				}
				tButton.setOutputName(action);
				tButton.name = text;

				// Commands get suppressPrimary 0 and expected status texts get 1.
				start_issue.text = action + " ON";
				start_issue.suppressPrimary = 0;
				start.text = expectation + ":OFF";
				start.suppressPrimary = 1;
				stop_issue.text = action + " OFF";
				stop_issue.suppressPrimary = 0;
				stop.text = expectation + ":ON";
				stop.suppressPrimary = 1;

				// output: send command and expect response
				stopBlock.firstAction = start_issue;
				stopBlock.addAction(start);
				startBlock.firstAction = stop_issue;
				startBlock.addAction(stop);

				// End block
				ControlBlock endBlock = new ControlBlock();
				endBlock.state = 2;

				// Interconnect
				startBlock.nextState = stopBlock;
				startBlock.prevState = stopBlock;
				stopBlock.nextState = endBlock;
				stopBlock.prevState = startBlock;
				endBlock.nextState = startBlock;
				endBlock.prevState = stopBlock;

				tButton.addEntry(endBlock);
				db.insertControl(device.deviceId, tButton);
				remuc.client.enqueue(device.deviceId, -1, 11, "", device);
			} else {
				String input = (String) inputSpinner.getSelectedItem();
				// For example, "IN2" gives inNo "2" and action "IN2".
				String inNo = input.substring(input.length() - 1);

				String action = "IN" + inNo;

				// High (position 0) becomes 1 and low (position 1) becomes 0.
				int activeHigh = activeStateSpinner.getSelectedItemPosition() == 0 ? 1 : 0;
				tButton = new TimerButton(device, this, iconRes, 0);
				text = et.getText().toString();

				tButton.mode = 1;
				// create the actions
				ControlBlock startBlock = new ControlBlock();
				ControlBlock stopBlock = new ControlBlock();
				startBlock.state = 1;
				stopBlock.state = 0;

				// An indicator sends no commands. Its blocks only match the status texts
				// "INn:HIGH" and "INn:LOW".
				TimerMessage high = new TimerMessage();
				TimerMessage low = new TimerMessage();
				high.text = action + ":HIGH";
				high.suppressPrimary = 1;
				low.text = action + ":LOW";
				low.suppressPrimary = 1;

				startBlock.addAction(high);
				stopBlock.addAction(low);

				tButton.addEntry(startBlock);
				tButton.addEntry(stopBlock);

				tButton.activeState = activeHigh;
				if (device.statusLine != null && device.statusLine.length() > 0) {
					// Get Input status
					String outLabel = "IN" + inNo;
					int last = -1;
					int first = -1;
					// The label plus colon is four characters, so first points at the value and
					// last at the next space. For example, in "IN2:HIGH OUT1:ON", checkStart is 0,
					// first is 4 and last is 8, giving "HIGH" and selecting the start block. Any
					// other value selects stop. If no space follows, last stays -1 and no entry is
					// selected.
					int checkStart = device.statusLine.indexOf(outLabel);
					if (checkStart + 4 != -1) {
						// found start
						first = checkStart + 4;
						last = device.statusLine.indexOf(" ", checkStart + 5);
					}
					if (last != -1) {
						// found end
						String statLabel = device.statusLine.substring(first, last);
						if (statLabel.compareTo("HIGH") == 0) {
							tButton.selectEntry(startBlock, false);
						} else {
							tButton.selectEntry(stopBlock, false);
						}
					}
				} else {
					tButton.selectEntry(stopBlock, false);
				}

				tButton.name = text;
				// input: just wait for status ...
				// interconnect
				startBlock.nextState = stopBlock;
				startBlock.prevState = stopBlock;
				stopBlock.nextState = startBlock;
				stopBlock.prevState = startBlock;

				db.insertControl(device.deviceId, tButton);
			}
			// For both types, the current status line is posted to the device before closing, and
			// the result stays DEFAULT_CODE.
			device.postMessage(device.statusLine);
			finish();
		} else if (v.getId() == R.id.wizard_item_icon_button) {
			// Request code 1 is what onActivityResult checks for.
			Intent loadIcons = new Intent(this, ImageSelector.class);
			startActivityForResult(loadIcons, 1);
		}
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Only the type spinner changes the layout. The active-state selection is just read later
		// in onClick.
		if (parent == typeSpinner) {
			String item = (String) typeAdapter.getItem(position);

			Resources res = getResources();
			View activeStateTextView = findViewById(R.id.wizard_active_state_text);
			// The comparison uses the label, not the position, because removed entries shift
			// positions.
			if(item.equals(res.getString(R.string.mainPage_Switch)))
			{
				outputSpinner.setVisibility(View.VISIBLE);
				ioText.setText(R.string.output);

				inputSpinner.setVisibility(View.GONE);
				activeStateTextView.setVisibility(View.GONE);
				activeStateSpinner.setVisibility(View.GONE);
			} else {
				outputSpinner.setVisibility(View.GONE);
				inputSpinner.setVisibility(View.VISIBLE);
				activeStateTextView.setVisibility(View.VISIBLE);
				activeStateSpinner.setVisibility(View.VISIBLE);
				ioText.setText(R.string.input);
			}
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent)
	{
		// Clearing a selection needs no action, since onClick reads the spinners directly.
		;
	}
}
