package ui;

import android.view.View;

import emb.remuc.configure.DeviceConfView;

/**
 * The accept buttons of DeviceConfView's dialogs: OK closes the QR code, accepting the installer
 * terms allows the diagnostic access.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final DeviceConfView view;
    public final int dialogId;

    public DialogClickListener(DeviceConfView view, int dialogId) {
        this.view = view;
        this.dialogId = dialogId;
    }

    @Override
    public void onClick(View v) {
        if (dialogId == DeviceConfView.INSTALLER_PERM_DIALOG) {
            view.device.setAllowed(true);
            view.installerInspectionPreference.setChecked(true);
            view.store.updateDevice(view.device);
        }
        view.dismissDialog(dialogId);
    }
}
