package callbacks;

import android.os.Message;

import app.data.RequestState;
import app.data.ServerRequest;
import emb.remuc.wizard.DeviceWizard;

/**
 * Takes the server's answer to DeviceWizard's association check on the main thread: a known
 * serial lets the wizard store the device, a refusal reaches the wizard as its RequestState.
 */
public final class ReplyCallback {
    public final DeviceWizard wizard;

    public ReplyCallback(DeviceWizard wizard) {
        this.wizard = wizard;
    }

    /**
     * code is the HTTP status, -1 when no reply came.
     */
    public void onReply(int code, String response) {
        if (code == 200 || response.trim().equals("Already associated")) {
            wizard.finishRequested = true;
            wizard.createDevice();
            return;
        }
        ServerRequest request = new ServerRequest(-1, 5);
        request.responseCode = code;
        request.response = response;
        request.state = code == 404 ? RequestState.ASSOCIATION_FAILED_UNKNOWN : RequestState.ASSOCIATION_FAILED;
        Message msg = new Message();
        msg.obj = request;
        wizard.handleMessage(msg);
    }
}
