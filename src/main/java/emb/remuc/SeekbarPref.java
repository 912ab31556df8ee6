/*
 * Integer preference edited in a dialog that shows a large value label above a seek bar. The
 * label, and the value passed to change listeners, is one more than the seek bar's progress, while
 * the raw progress is what gets persisted. The positive button is rewired in showDialog, so
 * onClick does the saving and closes the dialog.
 */
package emb.remuc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekbarPref extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	/**
	 * Set max and progress before the dialog opens; progress 4 shows as 5, and max 0 allows only
	 * the value 1.
	 */
	public int max, progress=0;
	public final Context context;
	public TextView valueText;
	public SeekBar seekBar;

	public SeekbarPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public final View onCreateDialogView() {
		
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);
		
		valueText = new TextView(context);
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueText, params);

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		seekBar.setMax(max);
		seekBar.setProgress(progress);
		valueText.setText(String.valueOf(progress + 1));
			
		return layout;
	}

	@Override
	public final void showDialog(Bundle state){
		super.showDialog(state);
		// The dialog exists only after super.showDialog, so the listener is attached here; it
		// replaces the default handler of the positive button.
		Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
	}

	@Override
	public final void onBindDialogView(View v) {
		super.onBindDialogView(v);
		seekBar.setMax(max);
		seekBar.setProgress(progress);
	}

	@Override
	public final void onClick(View view) {
		// progress changes only on this click, so a cancelled dialog reopens at the last saved
		// position.
		if (shouldPersist()) {
			progress = seekBar.getProgress();
			persistInt(seekBar.getProgress());
			callChangeListener(seekBar.getProgress() + 1);
		}
		getDialog().dismiss();
	}


	@Override
	public final void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		String t = String.valueOf(value + 1);
		valueText.setText(t);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seek) {
	}
}
