/*
 * Acts on a server text for one device in the background; the params are the device code, the
 * message text and a Context. A leading 'REMU ' is stripped, then the prefix picks the action.
 * ASSOCREQ, MESSAGES, FLEETPAGE and TICKETS queue requests on the app's client queue. ASSOCRESULT
 * queues on the device's own server queue, and ASSOCDONE clears association data and cancels
 * notification 1. Texts other than ASSOCREQ, FLEETPAGE and TICKETS are also posted to the device.
 */
package app.data;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import emb.remuc.RemucApp;

import java.util.ArrayList;

public final class ServerReplyTask extends AsyncTask {
    @Override
    public Object doInBackground(Object[] params) {
        RemucApp app;
        Context context;
        DeviceModel device = null;
        String fcmMsg;
        ArrayList<DeviceModel> list;

        context = (Context) params[2];
        app = (RemucApp) context.getApplicationContext();

        fcmMsg = (String) params[1];
        // Only the first device matching params[0] is used. With no match, device stays null and
        // the text is not posted at the end.
        list = app.deviceStore.findDevices((String) params[0]);
        if (list != null && list.size() > 0) {
            device = list.get(0);
        }

        if (fcmMsg.startsWith("REMU ")) {
            fcmMsg = fcmMsg.substring(5);
        }

        if (fcmMsg.startsWith("ASSOCREQ")) {
            app.client.enqueue(-1, -1, 16, "", null);
            return null;
        } else if (fcmMsg.startsWith("ASSOCRESULT") || fcmMsg.startsWith("ASSOCDONE")) {
            ArrayList<DeviceModel> list1;
            // The device code is the text after the first space. Without a space, indexOf gives -1
            // and the whole message is used as the code.
            list1 = app.deviceStore.findDevices(fcmMsg.substring(fcmMsg.indexOf(" ") + 1));
            // On a match, device is replaced by the device named in the message, so the final
            // postMessage goes to that device.
            if (list1 != null && list1.size() > 0) {
                device = list1.get(0);
                if (device != null) {
                    if (fcmMsg.startsWith("ASSOCRESULT")) {
                        device.server.enqueue(device.deviceId, -1, 9, "", device);
                    } else if (fcmMsg.startsWith("ASSOCDONE")) {
                        device.associating = false;
                        device.assocInfo = "";
                        app.deviceStore.updateAssocData(device);
                        // close any assoc notification that may still exist
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(1);
                    }
                }
            }
        } else if (fcmMsg.startsWith("MESSAGES")) {
            // The current activity is cast to Handler.Callback, so when it is non-null it must
            // implement that interface.
            app.client.enqueue(-1, -1, 13, "", (Handler.Callback) app.currentActivity);
        } else if (fcmMsg.startsWith("FLEETPAGE")) {
            if (device != null && device.activationState == 1) {
                app.client.enqueue(device.deviceId, -1, 20, "", (Handler.Callback) app.currentActivity);
            }
            return null;
        } else if (fcmMsg.startsWith("TICKETS")) {
            // The ticket number is the text after the first space; 'TICKETS 42' gives 42. A
            // request is queued only if the device is active and an activity is showing.
            int ticketId = Integer.parseInt(fcmMsg.substring(fcmMsg.indexOf(" ") + 1));
            if (device != null && device.activationState == 1 && app.currentActivity != null) {
                app.client.enqueue(device.deviceId, ticketId, 25, "", (Handler.Callback) app.currentActivity);
            }
            return null;
        }
        if (device != null) {
            device.postMessage(fcmMsg);
        }
        return null;
    }
}
