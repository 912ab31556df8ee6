/*
 * Copies an AdapterView selection into a WorkFormView. On each selection it reads the component id
 * stored as a tag on the adapter view and passes the chosen item's text to form.setComponentValue.
 */
package app.data;

import android.view.View;
import android.widget.AdapterView;

import emb.remuc.R;
import emb.remuc.WorkFormView;

public final class WorkFormSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final WorkFormView form;

    public WorkFormSelectionListener(WorkFormView form, int mode) {
        this.mode = mode;
        this.form = form;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View view, int position, long id) {
        // The tag must hold an Integer before any selection arrives. If the tag is missing,
        // unboxing null throws NullPointerException.
        final int componentId = (Integer) adapter.getTag(R.id.fleet_component_id);
        // The form receives the item's toString text, not its position or id.
        final String value = adapter.getItemAtPosition(position).toString();
        form.setComponentValue(componentId, value);
    }

    private final void onSelectionReset(AdapterView adapter) { }

    private final void onSelectionIgnored(AdapterView adapter) {}

    /**
     * When the selection is cleared, the form keeps the value it already holds.
     */
    @Override
    public final void onNothingSelected(AdapterView adapter) {
    }
}
