/*
 * Sends one ServerRequest for a RemoteRequestQueue and applies the reply. doInBackground executes
 * the prepared HttpRequest off the UI thread and returns the body or error text. onPostExecute
 * then branches on the HTTP code and the mapped request type. A null result resends the same
 * request in a new task until retriesLeft runs out. Otherwise states, responses, settings,
 * preferences or notifications are updated and the request's callback is told. Each handled
 * request leaves owner.pendingRequests, and the queue's observers are notified once that list is
 * empty.
 */
package app.data;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import emb.remuc.R;
import emb.remuc.Remuc;
import emb.remuc.RemucApp;
import emb.remuc.WidgetJobIntentService;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import util.RequestTypes;

/**
 * Raw AsyncTask: the params are unused, and the result is a String or null, cast back in
 * onPostExecute.
 */
public final class SendRequestTask extends AsyncTask {
    public final ServerRequest request;
    /**
     * Set from an HttpResponseException or from the status of a response whose body was read. It
     * is read only when the result is non-null.
     */
    public int httpCode = -1;
    public final RemoteRequestQueue owner;

    public SendRequestTask(final RemoteRequestQueue owner, final ServerRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object doInBackground(Object[] params) {
        // With no prepared connection the result is null, so onPostExecute resends until
        // retriesLeft reaches 0 and then drops the request.
        if (request.connection == null) {
            return null;
        }
        HttpRequest connection;
        connection = request.connection;
        HttpResponse response = null;
        // performs long-running request
        String responseErr = null;

        // tries to establish a connection and get a response
        try {
            // The Google HTTP client normally reports a non-success status as
            // HttpResponseException. Its status code and message then become httpCode and the
            // result in place of a body.
            response = connection.execute();
        } catch (HttpResponseException e) {
            httpCode = e.getStatusCode();
            responseErr = e.getMessage();
        } catch (EOFException ignored) {
            // no real server response, disregard
        } catch (IOException e) {
            // Other I/O failures leave both response and responseErr null, so the task returns
            // null and the request is retried.
            e.printStackTrace();
        }
        InputStream in;
        BufferedReader reader;
        StringBuilder builder;

        // The body is read only when execute returned a response. Each line gets a trailing
        // newline, which onPostExecute trims off the whole text.
        if (response != null) {
            try {
                in = response.getContent();
                reader = new BufferedReader(new InputStreamReader(in));
                builder = new StringBuilder();
                try {
                    for (String line; (line = reader.readLine()) != null;) {
                        builder.append(line).append('\n');
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // If reading stopped early on an IOException, the partial text read so far is
                // still returned as the reply.
                responseErr = builder.toString();
                httpCode = response.getStatusCode();
            } catch (Exception e) {
                // A failure in getContent leaves responseErr null, which onPostExecute treats as a
                // failed attempt and retries.
                e.printStackTrace();
            }
        }
        return responseErr;
    }

    @Override
    public void onCancelled() {
        // A cancelled task removes its request without marking the queue or notifying observers.
        owner.pendingRequests.remove(request);
    }

    @Override
    public void onPostExecute(Object res) {
        DeviceModel device;
        Message message;
        Handler.Callback callback;
        // Any non-null result, even one carrying an error status, goes through the code switch
        // below and is never retried.
        String response = (String) res;
        // Marked for every attempt that ends, including ones that are about to be resent.
        RemoteRequestQueue.markChanged(owner);
        Context context = owner.context;
        ArrayList<ServerRequest> reqQueue = owner.pendingRequests;
        if (response == null) {
            // no response at all: retry while attempts are left
            if (request.retriesLeft > 0) {
                request.retriesLeft--;
                // The retry reuses the same ServerRequest and its HttpRequest, and the decremented
                // counter carries over. With the initial 5 a request gets up to six attempts
                // before it is dropped.
                new SendRequestTask(owner, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
            // Out of retries: the request is dropped. If it was the last pending one, the queue is
            // marked updated and observers get -1 instead of the 0 sent after a handled reply.
            reqQueue.remove(request);
            if (reqQueue.size() == 0) {
                RemoteRequestQueue.markUpdated(owner);
                owner.notifyObservers(-1);
            }
            return;
        }

        // From here the result is text, so code is the status of a read response or of an
        // HttpResponseException.
        int code = httpCode;

        // special processing depending on return code / request code
        switch (code) {
            case 200: // server response received
                response = response.trim();
                // post-processing of specific requests
                SharedPreferences preferences = context.getSharedPreferences("RemuPrefs", Context.MODE_PRIVATE);

                // If a device-bound request's device is gone from the store, the break leaves the
                // code switch. No callback runs, but the request is still removed below.
                if (request.deviceId != -1) {
                    device = ((RemucApp)context).deviceStore.getDevice(request.deviceId);
                    if (device == null) {
                        break;
                    }
                } else {
                    device = null;
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same Message, carrying the request, goes to the callback after the
                // type-specific handling, so the callback sees the state and response set there.
                message = new Message();
                message.obj = request;

                callback = request.callback;
                RemuDatabase db=((RemucApp)context.getApplicationContext()).deviceStore;
                // Set on every 200 reply that passed the device check. The error branch sets other
                // mode values for some types.
                owner.mode = 1;
                // Cases here are the mapped request types from RequestTypes.indexOf, not the raw requestType
                // numbers given to enqueue.
                switch (RequestTypes.indexOf(request.requestType)) {
                    case 3: // hand the reply to the device's message handling
                        if (device != null) {
                            // ServerReplyTask reads its params by position: device code, reply
                            // text, context.
                            new ServerReplyTask().execute(device.code, response, context);
                            request.state = RequestState.STATUS_COMPLETE;
                        }
                        break;
                    // These types keep only the reply text for the callback and leave the state as
                    // it was.
                    case 9:
                    case 10:
                        request.response = response;
                        break;
                    case 4:
                    case 8: // mark association as complete
                        request.state = RequestState.ASSOCIATION_COMPLETE;
                        request.response = response;
                        break;
                    case 12: // post-processing of the "client messages" call
                        // The push-style notification is built only when no callback waits for the
                        // reply. In both cases the raw text is stored in request.response below.
                        if (response.length() > 0 && request.callback == null) {
                            String device_code, device_message, messageText = "";
                            // Lines are read as '<device code> <word> <message>'. For example
                            // 'ab12 X hello' gives code 'ab12' and message 'hello' to
                            // withDeviceName.
                            String[] events = response.split("\n");
                            int ndx1;
                            if (events.length != 0) {
                                for (String event : events) {
                                    // split into device_code and message, if possible
                                    ndx1 = event.indexOf(" ");
                                    // A line with no space ends the whole loop, not just that
                                    // line. A line with only one space has no second one; indexOf
                                    // then gives -1 and the whole line becomes the message text.
                                    if (ndx1 == -1) {
                                        break; // run out of parsable lines
                                    }
                                    // we have a device_code
                                    device_code = event.substring(0, ndx1);
                                    // skip the word that follows the device code
                                    ndx1 = event.indexOf(" ", ndx1 + 1);
                                    // if the response contains a replacement token for the device name,
                                    // the device should be known
                                    device_message = ((RemucApp)context).deviceStore.withDeviceName(device_code, event.substring(ndx1 + 1));
                                    if (device_message == null) {
                                        continue; // don't display push messages for unknown devices
                                    }
                                    // Entries are joined with a dashed separator line. For
                                    // messages A and B this gives 'A', separator, 'B', separator,
                                    // and the trailing separator is cut below.
                                    messageText += device_message + "\n" + "----------" + "\n";
                                }
                                // If every line names an unknown device, messageText stays empty
                                // and the notification below is still posted with empty text.
                                if (messageText.length() > 0) {
                                    // cut last delimiter
                                    messageText = messageText.substring(0, messageText.lastIndexOf("\n" + "----------" + "\n"));
                                }
                            }
                            // build the notification
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarms");
                            builder.setSmallIcon(R.drawable.notification_icon);
                            builder.setContentTitle("Remuc");
                            builder.setContentText(messageText);
                            builder.setAutoCancel(true);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            // switches to Remuc activity after tapping the alarm, with its parent activities as back stack
                            Intent detailsIntent = new Intent(context, Remuc.class);
                            // The back stack is built in the manner of TaskStackBuilder. Each
                            // parent activity declared for Remuc is inserted at the front while
                            // walking upward, so the root parent ends up first and Remuc last.
                            ArrayList<Intent> stackIntents = new ArrayList<>();
                            ComponentName component = new ComponentName(context, Remuc.class);
                            // Always 0, since the list is still empty here.
                            int insertAt = stackIntents.size();
                            try {
                                for (Intent parent = NavUtils.getParentActivityIntent(context, component); parent != null; parent = NavUtils.getParentActivityIntent(context,
                                        parent.getComponent())) {
                                    stackIntents.add(insertAt, parent);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("TaskStackBuilder",
                                        "Bad ComponentName while traversing activity parent metadata");
                                // A missing parent component escapes onPostExecute as
                                // IllegalArgumentException.
                                throw new IllegalArgumentException(e);
                            }
                            stackIntents.add(detailsIntent);
                            int pendingIntentFlag;
                            // From Android 12 a PendingIntent must state its mutability, so
                            // FLAG_MUTABLE is added on those versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                            } else {
                                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                            }
                            if (stackIntents.isEmpty()) {
                                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                            }
                            Intent[] intents = stackIntents.toArray(new Intent[0]);
                            // Only the first intent is copied and flagged. It starts a fresh,
                            // cleared task over the home screen, into which the whole stack is
                            // launched.
                            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            // The notification posted next uses id 2; association requests use id
                            // 1, which ServerReplyTask cancels on ASSOCDONE.
                            builder.setContentIntent(PendingIntent.getActivities(context, 0, intents, pendingIntentFlag, null));
                            // send the notification
                            notificationManager.notify(2, builder.build());
                        }
                        request.state = RequestState.CLIENT_MESSAGES_COMPLETE;
                        request.response = response;
                        break;
                    case 0:
                        // a response of one character or less counts as failure
                        // store granted ID in database
                        if (response.length()>1){
                            // The granted ID goes into settings column settingsColumns[1]. A
                            // settings row is inserted first if none exists, because an update on
                            // an empty table changes nothing.
                            db=((RemucApp)context.getApplicationContext()).deviceStore;
                            if (db.getSettingsCount() <= 0) {
                                db.insertEmptySettings();
                            }
                            final String key = RemuDatabase.settingsColumns[1];
                            ContentValues values = new ContentValues();
                            values.put(key, response);
                            // A null where clause updates every row of Settings.
                            db.db.update("Settings", values, null, null);
                            request.state = RequestState.CLIENT_ID_COMPLETE;
                        } else {
                            // A reply of zero or one character, after trimming, counts as a failed
                            // registration.
                            request.state=RequestState.REGISTER_FAILED;
                        }
                        break;
                    case 1: // registration confirmed
                        // Success queues follow-up requests: type 7 with the stored token if there
                        // is one, type 3 with a build trace when the build date changed, and type
                        // 29 when terms were already approved.
                        request.state = RequestState.REGISTER_COMPLETE;
                        db=((RemucApp)context.getApplicationContext()).deviceStore;

                        String token;

                        // read the stored token from the settings table
                        SQLiteDatabase database = db.db;
                        Cursor cursor = database.query("Settings", null, null, null, null, null, null);
                        if (cursor.moveToFirst()) {
                            // Column index 3 of the first Settings row is read as the token. With
                            // no row the token is empty and no type 7 request is queued.
                            token = cursor.getString(3);
                        } else {
                            token="";
                        }
                        // The cursor is closed before any follow-up requests are queued.
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }

                        if (token.length()>0) {
                            owner.enqueue(-1,-1, 7, token, null);
                        }
                        String knownBuild, currentBuild;
                        Resources r = context.getResources();
                        knownBuild = preferences.getString("builddate", "");
                        currentBuild = r.getString(R.string.build_date);

                        // An empty stored date, as on a first run, always counts as changed and
                        // sends the trace.
                        if (knownBuild.length() == 0 || knownBuild.compareTo(currentBuild) != 0) {
                            // For example 'Android ' followed by the git_desc resource, a space,
                            // then the build_date resource.
                            String trace = "Android " + r.getString(R.string.git_desc) + " " + r.getString(R.string.build_date);
                            owner.enqueue(-1,-1, 3, trace, null);
                        }

                        if (preferences.getBoolean("termsApproved", false)) {
                            owner.enqueue(-1,-1, 29, "PRIVACY_POLICY", null);
                        }
                        break;
                    case 11: // post-process the requesting of the status
                        request.state = RequestState.INIT_STATUS_COMPLETE;
                        request.response = response;
                        break;
                    case 5: // apply the requested state of the control
                        TimerButton control = ((RemucApp)context.getApplicationContext()).deviceStore.getControl(device, request.sequence);

                        if (control != null) {
                            // Only when the current entry's state is 2 does a 200 reply move the
                            // control to nextState. The error branch for this type moves it back
                            // to prevState whatever its state.
                            if (control.currentEntry.state == 2) {
                                control.updateEntry(control.currentEntry.nextState, true);
                            }
                        }

                        break;
                    case 2: { // remember the reported build date
                        Resources buildResources = context.getResources();
                        String storedBuild = preferences.getString("builddate", "");
                        String buildDate = buildResources.getString(R.string.build_date);
                        // Nothing is written when the stored date already equals the build_date
                        // resource.
                        if (storedBuild.length() != 0 && storedBuild.compareTo(buildDate) == 0) {
                            break;
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("builddate", buildDate);
                        // commit writes synchronously on the UI thread; its boolean result is
                        // ignored.
                        editor.commit();
                        break;
                    }
                    case 28:
                        request.state = RequestState.APPROVE_TERMS_OK;
                        request.response = response;
                        break;
                    case 14:
                        if (device != null) {
                            // Same hand-off to ServerReplyTask as type index 3, but the request
                            // state is left unchanged.
                            new ServerReplyTask().execute(device.code, response, context);
                        }
                        break;
                    case 18:
                        request.state = RequestState.SEEN_COMPLETE;
                        request.response = response;
                        break;
                    case 24:
                        request.state = RequestState.TICKETLIST_COMPLETE;
                        request.response = response;
                        break;
                    case 15: { // association requests for devices of this client
                        // Each line has the form "<client id> <device code> ...". A line with no
                        // space is skipped.
                        if (response.length() == 0) {
                            break;
                        }
                        // Each line is split on spaces; for 'C1 D7 extra', clientId is 'C1' and
                        // deviceCode is 'D7'.
                        String[] assocRequests = response.split("\n");
                        boolean newRequest = false;
                        for (String assocRequest : assocRequests) {
                            if (!assocRequest.contains(" ")) {
                                continue;
                            }
                            String clientId = assocRequest.split(" ")[0];
                            String deviceCode = assocRequest.split(" ")[1];
                            // Requests carrying this client's own ID are skipped. Only the first
                            // device found for the code is considered.
                            if (!clientId.equals(db.getClientId())) {
                                ArrayList<DeviceModel> list = db.findDevices(deviceCode);
                                if (list != null && list.size() > 0) {
                                    DeviceModel requested = list.get(0);
                                    // A device already associating, or whose activationState is
                                    // not 1, is left alone. Repeated polls therefore do not mark
                                    // the same device again.
                                    if (!requested.associating && requested.activationState == 1) {
                                        requested.associating = true;
                                        requested.assocInfo = assocRequest;
                                        // The whole request line is kept as assocInfo and saved
                                        // with the device.
                                        db.updateAssocData(requested);
                                        newRequest = true;
                                    }
                                }
                            }
                        }
                        // One notification is posted however many devices got a new request.
                        if (newRequest) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarms");
                            builder.setSmallIcon(R.drawable.notification_icon);
                            builder.setContentTitle("Remuc");
                            builder.setContentText(context.getResources().getString(R.string.association_request));
                            builder.setAutoCancel(true);
                            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                            // Same back-stack construction as for the client-messages
                            // notification.
                            Intent detailsIntent = new Intent(context, Remuc.class);
                            ArrayList<Intent> stackIntents = new ArrayList<>();
                            ComponentName component = new ComponentName(context, Remuc.class);
                            int insertAt = stackIntents.size();
                            try {
                                for (Intent parent = NavUtils.getParentActivityIntent(context, component); parent != null; parent = NavUtils.getParentActivityIntent(context,
                                        parent.getComponent())) {
                                    stackIntents.add(insertAt, parent);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("TaskStackBuilder",
                                        "Bad ComponentName while traversing activity parent metadata");
                                throw new IllegalArgumentException(e);
                            }
                            stackIntents.add(detailsIntent);
                            int pendingIntentFlag;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                            } else {
                                pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                            }
                            if (stackIntents.isEmpty()) {
                                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
                            }
                            Intent[] intents = stackIntents.toArray(new Intent[0]);
                            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            // Id 1 is the notification that ServerReplyTask cancels when an
                            // ASSOCDONE message arrives.
                            builder.setContentIntent(PendingIntent.getActivities(context, 0, intents, pendingIntentFlag, null));
                            notificationManager.notify(1, builder.build());
                        }
                        break;
                    }
                    case 16:
                        request.state = RequestState.ACK_COMPLETE;
                        break;
                    case 17: { // remember the language that was sent
                        SharedPreferences.Editor editor = preferences.edit();
                        // The language stored is the device default at the time the reply arrives.
                        editor.putString("locale", Locale.getDefault().getLanguage());
                        editor.commit();
                        break;
                    }
                    case 19:
                        // store a changed fleet page and update the widget
                        request.state = RequestState.FLEETPAGE_COMPLETE;
                        request.response = response;
                        // Only a changed page is saved, into column deviceColumns[23]. A widget
                        // update is queued only for a device the app has an index for.
                        if (device != null && !response.equals(device.jsonList)) {
                            device.jsonList = response;
                            final String key = RemuDatabase.deviceColumns[23];
                            ContentValues values = new ContentValues();
                            values.put(key, device.jsonList);
                            db.updateDeviceValues(device.deviceId, values);

                            // notify appwidget manager
                            Context storeContext = db.context;
                            if ( ((RemucApp)storeContext.getApplicationContext()).getDeviceIndex(device) != -1) {
                                Intent intent = new Intent(storeContext, WidgetJobIntentService.class);
                                WidgetJobIntentService.enqueueWidgetUpdate(storeContext, intent);
                            }
                        }
                        break;
                    case 20:
                        request.state = RequestState.START_EVENT_COMPLETE;
                        request.response = response;
                        break;
                    case 21:
                        request.state = RequestState.STOP_EVENT_COMPLETE;
                        request.response = response;
                        break;
                    case 22:
                        request.state = RequestState.UPDATE_EVENT_COMPLETE;
                        request.response = response;
                        break;
                    case 23:
                        request.state = RequestState.PINPOINT_EVENT_COMPLETE;
                        request.response = response;
                        break;
                    case 25:
                        request.state = RequestState.INSTALLER_PERMISSION_STATUS_COMPLETE;
                        request.response = response;
                        break;
                    // Only the state is set for this type; request.response keeps its earlier
                    // value.
                    case 26:
                        request.state = RequestState.INSTALLER_PERMISSION_COMPLETE;
                        break;
                    case 27:
                        request.response = response;
                        break;
                    default:
                }

                // Called for every 200 reply that passed the device check, after the type-specific
                // handling above.
                if (callback != null) {
                    callback.handleMessage(message);
                }
                break;
            default: // HTTP connection returned any code but 200
                // The text is the error body or the exception message. Trimming lets the exact
                // comparison with 'Already associated' below succeed.
                response = response.trim();
                message = new Message();
                message.obj = request;
                callback = request.callback;
                Resources resources = context.getResources();
                RemuDatabase store = ((RemucApp)context.getApplicationContext()).deviceStore;
                // Unlike the 200 branch, the device is looked up even for deviceId -1, and a null
                // device does not stop the handling.
                device = store.getDevice(request.deviceId);
                switch (RequestTypes.indexOf(request.requestType)) {
                    case 7:
                    case 8:
                    case 12:
                    case 14:
                    case 24:
                        // For these types a 401 sets ASSOCIATION_REQUIRED and tells the callback.
                        // Any other code only shows the one-time connection error, without a
                        // callback.
                        if (code == 401) {
                            // 401: association required
                           request.state = RequestState.ASSOCIATION_REQUIRED;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else {
                            owner.showConnectionErrorOnce();
                        }
                        break;
                    case 13:
                        if (code == 401) {
                            // 401: association required
                           request.state = RequestState.ASSOCIATION_REQUIRED;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else {
                            owner.showConnectionErrorOnce();
                        }
                        break;
                    case 3:
                        // mode 4 is set for this type whatever the code.
                        owner.mode = 4;
                        if (code == 401) {
                            // 401: association required
                           request.state = RequestState.ASSOCIATION_REQUIRED;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else {
                            owner.showConnectionErrorOnce();
                        }
                        break;
                    case 11:
                        // This type always calls the callback and leaves the request state
                        // unchanged.
                        owner.showConnectionErrorOnce();
                        owner.mode = 6;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 4:
                        // A body of exactly 'Already associated' counts as success, 404 as an
                        // unknown device, and anything else as a plain failure. The callback hears
                        // of all three.
                        if (response.equals("Already associated")) {
                            request.state = RequestState.ASSOCIATION_COMPLETE;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else if (code == 404) {
                            request.state = RequestState.ASSOCIATION_FAILED_UNKNOWN;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else {
                            request.state = RequestState.ASSOCIATION_FAILED;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        }
                        break;
                    case 5:
                        owner.mode = 5;
                        if (code == 401) {
                            // 401: association required
                           request.state = RequestState.ASSOCIATION_REQUIRED;
                            if (callback != null) {
                                callback.handleMessage(message);
                            }
                        } else {
                            // revert the control to its previous state
                            TimerButton control = store.getControl(device, request.sequence);
                            // On a non-401 failure the control is reverted to prevState. The error
                            // text then chooses between the expired-SIM toast and the generic
                            // connection error.
                            if (control != null) {
                                control.updateEntry(control.currentEntry.prevState, false);
                            }
                            if (response.contains("sim_card_expired")) {
                                ((RemucApp)context.getApplicationContext()).showToast(resources.getString(R.string.simExpiredControlNotPossible));
                            } else {
                                owner.showConnectionErrorOnce();
                            }
                        }
                        break;
                    case 1:
                        owner.mode = 3;
                        ((RemucApp)context.getApplicationContext()).showToast(resources.getString(R.string.connection_error));
                        // A failed registration clears the stored secret and sets mode 3 before
                        // the callback is told.
                        store.setSecret("");
                        request.state = RequestState.REGISTER_FAILED;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 0:
                        owner.mode = 2;
                        ((RemucApp)context.getApplicationContext()).showToast(resources.getString(R.string.connection_error));
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 10:
                        // A failed request of this type sets mode 7, TIMERS_FAILED and the
                        // connection error.
                        owner.mode = 7;
                        owner.showConnectionErrorOnce();
                        request.state = RequestState.TIMERS_FAILED;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        owner.showConnectionErrorOnce();
                        request.state = RequestState.EVENT_REQ_FAILED;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 26:
                        request.state = RequestState.INSTALLER_PERMISSION_FAILED;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    case 27:
                        request.state = RequestState.MYREMUC_CODE_FAILED;
                        if (callback != null) {
                            callback.handleMessage(message);
                        }
                        break;
                    default:
                }
        }
        // Every reply handled above, success or failure, removes its request. The last one marks
        // the queue finished and notifies observers with 0.
        reqQueue.remove(request);
        if (reqQueue.size() == 0) {
            RemoteRequestQueue.markFinished(owner);
            owner.notifyObservers(0);
        }
    }
}
