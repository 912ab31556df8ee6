/*
 * Dialog click handler that passes every click to the form view's sendStopEvent: mode 0 passes
 * false and any other mode passes true, whichever button was pressed.
 */
package app.data;

import android.content.DialogInterface;

import emb.remuc.WorkFormView;

public final class WorkFormToggleListener implements DialogInterface.OnClickListener {

    public final WorkFormView formView;
    public final int mode;

    public WorkFormToggleListener(WorkFormView fragment, int workFormMode) {
        mode = workFormMode;
        formView = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                formView.sendStopEvent(false);
                break;
            default:
                formView.sendStopEvent(true);
                break;
        }
    }
}
