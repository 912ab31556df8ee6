/*
 * Forwards spinner selections to a PinpointFormView: the selected item's text becomes the value of
 * the component whose id is tagged on the spinner. Both branches of the kind switch do the same
 * work, so mKind does not change the result.
 */
package app.data;

import android.view.View;
import android.widget.AdapterView;

import emb.remuc.PinpointFormView;
import emb.remuc.R;

public final class PinpointSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int mKind;
    public final PinpointFormView formView;

    public PinpointSpinnerListener(PinpointFormView formView, int kind){
        this.mKind = kind;
        this.formView = formView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        switch (this.mKind){
            case 0:
                // The spinner must hold an Integer tag under R.id.fleet_component_id, or unboxing
                // throws NullPointerException.
                int componentId = (Integer) parent.getTag(R.id.fleet_component_id);
                String selectedValue = parent.getItemAtPosition(position).toString();
                formView.setComponentValue(componentId, selectedValue);
                break;
            default:
                componentId = (Integer) parent.getTag(R.id.fleet_component_id);
                selectedValue = parent.getItemAtPosition(position).toString();
                formView.setComponentValue(componentId, selectedValue);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView arg0) {
    }

    private void handleFirstSelection(AdapterView parent) {

    }

    private void handleSecondSelection(AdapterView parent) {

    }
}
