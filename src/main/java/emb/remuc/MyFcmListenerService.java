/*
 * Handles incoming push data messages and token refreshes. onMessageReceived reads "body" and "id"
 * from the payload and takes the first stored device matching id. It strips a leading "REMU " and
 * branches on the body's first keyword, queueing a request on the shared client or updating
 * association state. ASSOCREQ, FLEETPAGE and TICKETS return early; other bodies fall through and
 * are posted to the matched device, if any. onNewToken writes the token into the Settings table
 * and sends it with request 7.
 */
package emb.remuc;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.DeviceModel;
import app.data.RemuDatabase;

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(final RemoteMessage message) {
        final var data = message.getData();
        final var jsonData = new JSONObject(data);
        String body = null;
        String id = null;
        try {
            body = jsonData.getString("body");
            // A missing key throws, leaving id null, so the block below is skipped even when body
            // was read.
            id = jsonData.getString("id");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        if (body != null && id != null) {
            final var baseApplication = (RemucApp) this.getApplication();
            final var db = baseApplication.deviceStore;
            DeviceModel mDevice = null;
            var devices = db.findDevices(id);
            if (devices != null && devices.size() > 0)
                mDevice = devices.get(0);
            if (body.startsWith("REMU ")) {
                // Drops the five characters "REMU ", e.g. "REMU MESSAGES" becomes "MESSAGES".
                body = body.substring(5);
            }
            if (body.startsWith("ASSOCREQ")) {
                baseApplication.client.enqueue(-1, -1, 16, "", null);
                return;
            } else if (body.startsWith("ASSOCRESULT") || body.startsWith("ASSOCDONE")) {
                // Takes the text after the first space, e.g. "ASSOCDONE 42" gives "42"; with no
                // space indexOf returns -1 and the whole body is used.
                final var num = body.substring(body.indexOf(" ") + 1);
                // mDevice is replaced by the device named in the body, and that device also
                // receives postMessage at the end.
                devices = db.findDevices(num);
                if (devices != null && devices.size() > 0) {
                    mDevice = devices.get(0);
                    if (mDevice != null) {
                        if (body.startsWith("ASSOCRESULT"))
                            mDevice.server
                                .enqueue(mDevice.deviceId, -1, 9, "", mDevice);
                        else if (body.startsWith("ASSOCDONE")) {
                            // The cleared association state is persisted before the notification
                            // with id 1 is removed.
                            mDevice.associating = false;
                            mDevice.assocInfo = "";
                            db.updateAssocData(mDevice);
                            final var mgr =
                                (NotificationManager) baseApplication.getSystemService(NOTIFICATION_SERVICE);
                            mgr.cancel(1);
                        }
                    }
                }
            } else if (body.startsWith("MESSAGES")) {
                baseApplication.client
                    .enqueue(-1, -1, 13, "", (Handler.Callback) baseApplication.currentActivity);
            } else if (body.startsWith("FLEETPAGE")) {
                if (mDevice != null &&
                    mDevice.activationState == 1) {
                    baseApplication.client
                        .enqueue(mDevice.deviceId, -1, 20, "",
                            (Handler.Callback) baseApplication.currentActivity);
                }
                return;
            } else if (body.startsWith("TICKETS")) {
                final var ticketsStr = body.substring(body.indexOf(" ") + 1);
                // The count after the first space, e.g. "TICKETS 3" gives 3, becomes the second
                // request argument.
                final var tickets = Integer.parseInt(ticketsStr);
                // Only for a device whose activationState is 1 and while some activity is in front
                // to receive the reply.
                if (mDevice != null &&
                    mDevice.activationState == 1 &&
                    baseApplication.currentActivity != null) {
                    baseApplication.client
                        .enqueue(mDevice.deviceId, tickets, 25, "",
                            (Handler.Callback) baseApplication.currentActivity);
                }
                return;
            }
            if (mDevice != null)
                mDevice.postMessage(body);
        }
    }

    @Override
    public final void onNewToken(final String token) {
        final var baseApplication = (RemucApp) getApplicationContext();
        final var db = baseApplication.deviceStore;
        // A Settings row is created first when none exists, so the update below has a row to write
        // to.
        if (db.getSettingsCount() <= 0) {
            db.insertEmptySettings();
        }
        final var values = new ContentValues();
        values.put(RemuDatabase.settingsColumns[3], token);
        // A null where clause updates every Settings row.
        db.db.update("Settings", values, null, null);
        baseApplication.client
            .enqueue(-1, -1, 7, token, null);
    }
}
