/*
 * A dialog preference for a location condition that stores coordinates, an address and an enabled
 * flag. The summary reads either the "valid at" text with the address or the disabled text. The
 * dialog shows the address, a switch bound to enabled, and a button that opens the coordinates in
 * a map app. The dialog opens only while canShowDialog is true.
 */
package emb.remuc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class TimerLocationPref extends DialogPreference implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public String address = "";
	public double latitude, longitude;
	public boolean enabled = true;
	public boolean canShowDialog = false;
	/**
	 * Both stay null until the dialog view is bound, so setLocation and setEnabled update them
	 * only when they are non-null.
	 */
	public TextView addressView;
	public Switch locationSwitch;

	public TimerLocationPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.timer_location_pref);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	public final void setLocation(double latitude, double longitude, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		if (addressView != null) {
			addressView.setText(address);
		}
		updateSummary();
	}

	public final void updateSummary() {
		Resources r = getContext().getResources();
		if (enabled) {
			setSummary(r.getString(R.string.valid_at) + ": " + address);
		} else {
			setSummary(r.getString(R.string.disabled));
		}
	}

	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		addressView = (TextView) view.findViewById(R.id.address);
		addressView.setText(address);
		locationSwitch = (Switch) view.findViewById(R.id.locationSwitch);
		locationSwitch.setChecked(enabled);
		locationSwitch.setOnCheckedChangeListener(this);
		View v = view.findViewById(R.id.show_on_map);
		v.setOnClickListener(this);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		enabled = isChecked;
		updateSummary();
	}

	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.show_on_map) {
			String loc;
			// Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals. For
			// example, 1.5 and 2.5 become "geo:0,0?q=1.500000,2.500000(label)" with the label
			// URI-encoded.
			loc = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", latitude, longitude, Uri.encode(getContext().getResources().getString(R.string.location_condition)));
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(loc));
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				((RemucApp) getContext().getApplicationContext()).showToast("Maps not found");
			}
		}
	}

	@Override
	public final void showDialog(Bundle state) {
		if (canShowDialog) {
			super.showDialog(state);
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
		// Only the local flag and the switch change. The superclass is not called, so the
		// Preference's own enabled state is left as it was.
		this.enabled = enabled;
		if (locationSwitch != null) {
			locationSwitch.setChecked(enabled);
		}
		updateSummary();
	}
}
