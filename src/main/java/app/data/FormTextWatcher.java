/*
 * Copies text edits from form fields into the hosting screen, choosing the target by the kind
 * given at construction. Kinds 0 and 1 push the field's full current text into a PinpointFormView
 * or WorkFormView on every change, keyed by a component id stored as a view tag. Any other kind
 * treats the host as a DeviceWizard: after each change it re-checks the wizard's name and serial
 * fields and enables or disables the create button. The activity must be of the class that matches
 * the kind, or the cast throws ClassCastException.
 */
package app.data;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import emb.remuc.PinpointFormView;
import emb.remuc.R;
import emb.remuc.WorkFormView;
import emb.remuc.wizard.DeviceWizard;

public final class FormTextWatcher implements TextWatcher {
    /**
     * 0 selects PinpointFormView, 1 selects WorkFormView, and any other value selects the
     * DeviceWizard handling.
     */
    public final int mKind;
    public final View view;
    public final AppCompatActivity activity;

    public FormTextWatcher(AppCompatActivity activity, EditText editText, int kind){
        this.mKind = kind;
        this.activity = activity;
        this.view = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        switch (this.mKind){
            case 0: {
                PinpointFormView formView = (PinpointFormView) activity;
                // The field must carry an Integer under R.id.fleet_component_id; a missing tag
                // unboxes null and throws NullPointerException.
                int componentId = (Integer) view.getTag(R.id.fleet_component_id);
                formView.setComponentValue(componentId, sequence.toString());
                break;
            }
            case 1: {
                WorkFormView formView = (WorkFormView) activity;
                int componentId = (Integer) view.getTag(R.id.fleet_component_id);
                formView.setComponentValue(componentId, sequence.toString());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (this.mKind){
            case 0:
            case 1:
                break;
            default:
                final DeviceWizard wizard = (DeviceWizard) activity;

                // Any change to the serial field resets snScanned to false.
                if (view.getId() == R.id.wizard_device_sn) {
                    wizard.snScanned = false;
                }

                // Both fields are read fresh because the same check runs whichever of the two
                // fields changed.
                final EditText nameEditText = wizard.findViewById(R.id.wizard_device_name);
                final EditText snEditText = wizard.findViewById(R.id.wizard_device_sn);
                // Spaces are stripped before counting, so "1234 5678 9012 3456" counts as 16 and
                // enables the button when the trimmed name is not empty.
                String sn = snEditText.getText().toString().replace(" ", "");
                String name = nameEditText.getText().toString().trim();

                if (sn.length() == 16 && name.length() > 0) {
                    wizard.createButton.setEnabled(true);
                } else {
                    wizard.createButton.setEnabled(false);
                }
                break;
        }
    }

    private void handleChangeEnd(int start, int before, int count, CharSequence sequence) {

    }

    private void handleChangeStart(int start, int before, int count, CharSequence sequence) {

    }

    private void handleChangeBefore(int start, int before, int count, CharSequence sequence) {

    }

    private void handleChangeCount(int start, int before, int count, CharSequence sequence) {

    }

    private void formatInput(Editable editable) {

    }

    private void validateInput(Editable editable) {

    }
}
