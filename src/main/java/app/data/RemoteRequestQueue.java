/*
 * Builds authenticated HTTP requests for a device server and tracks those in flight, reporting
 * state changes to observers. enqueue drops the call when no network is connected, notifying
 * observers with -1, and ignores a duplicate of a pending request. Otherwise sendRequest turns the
 * request type into a GET or POST under baseUrl plus "client/<clientId>/" and attaches the built
 * request to a ServerRequest. Each built request is added to pendingRequests and handed to
 * SendRequestTask on the AsyncTask thread pool, with observers getting event 1 when the first
 * request enters an empty list. The client id and secret come from the application's deviceStore,
 * and registration generates and stores a fresh secret.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.api.client.http.ByteArrayContent;

import com.google.api.client.http.HttpRequestFactory;

import config.ClientConfig;
import emb.remuc.R;
import emb.remuc.RemucApp;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.javanet.NetHttpTransport;
import util.RequestTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteRequestQueue extends Observable {
    /**
     * Passed as the notifyObservers argument when enqueue finds no connected network.
     */
    private static final int OBSERVER_EVENT_NETWORK_ERROR = -1;
    /**
     * Passed to observers when a request is added while pendingRequests is empty.
     */
    private static final int OBSERVER_EVENT_STARTED = 1;
    /**
     * Built once over the java.net transport, with ClientConfig as the initializer applied to each
     * request it builds.
     */
    public final HttpRequestFactory httpClient;

    /**
     * Minimum gap in milliseconds between two connection-error toasts, so 15000 means 15 seconds.
     */
    private static long NETWORK_ERROR_MESSAGE_DELAY = 15000;

    public final Context context;
    public final ConnectivityManager connectivityManager;

    /**
     * Raw list of the ServerRequest objects handed to SendRequestTask; enqueue scans it for
     * duplicates and treats an empty list as the idle state.
     */
    public final ArrayList pendingRequests;

    /**
     * Epoch milliseconds of the last toast shown by showConnectionErrorOnce; starting at 0 lets
     * the first error show at once.
     */
    public long lastErrorTime;

    public int mode = 1;
    /**
     * Prefix for every URL built in sendRequest; it is joined directly to paths such as "client/",
     * so it has to end with a slash for those paths to form correctly.
     */
    public String baseUrl = "";

    public RemoteRequestQueue(Context context) {
        this.pendingRequests = new ArrayList();

        this.lastErrorTime = 0;

        this.context = context;

        httpClient = new NetHttpTransport().createRequestFactory(new ClientConfig());
        // Fetched once here; enqueue asks it for the active network on every call.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Observable.setChanged is protected, so these static helpers let other code raise the changed
     * flag, without which a following notifyObservers call notifies no one. All three do the same
     * thing under different names.
     */
    public static void markChanged(RemoteRequestQueue queue) {
        queue.setChanged();
    }

    public static void markUpdated(RemoteRequestQueue queue) {
        queue.setChanged();
    }

    public static void markFinished(RemoteRequestQueue queue) {
        queue.setChanged();
    }

    public static String randomString() {
        StringBuilder sb = new StringBuilder();
        // The generated value becomes the client secret, so it must be unpredictable
        Random random = new SecureRandom();

        for (int i = 0; i < 10; i++) {
            // nextInt(74) yields 0 to 73, so each of the 10 characters has a code from 48 to 121:
            // digits, upper-case letters, lower-case a to y and the punctuation between those
            // ranges.
            sb.append((char) (random.nextInt(74) + 48));
        }

        return sb.toString();
    }

    /**
     * response is compared with equals, so a null response throws NullPointerException once a
     * pending request with the same type and device exists.
     */
    public final void enqueue(int deviceId, int statusOrCode, int requestType,
                         String response, Handler.Callback callback) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Without a connected network nothing is built or queued and the callback is not stored.
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            int eventType = OBSERVER_EVENT_NETWORK_ERROR;
            setChanged();
            notifyObservers(eventType);
            return;
        }

        // A pending request with the same type, device and response text turns this call into a
        // no-op, so an identical request is not sent twice while the first is still pending.
        for (int i = 0; i < pendingRequests.size(); i++) {
            ServerRequest existingRequest = (ServerRequest) pendingRequests.get(i);

            if (requestType == existingRequest.requestType &&
                    deviceId == existingRequest.deviceId &&
                    response.equals(existingRequest.response)) {
                return;
            }
        }

        ServerRequest newRequest = new ServerRequest(deviceId, requestType);
        newRequest.response = response;

        // Type 25 keeps statusOrCode as responseCode; every other type keeps it as sequence.
        if (requestType == 25) {
            newRequest.responseCode = statusOrCode;
        } else {
            newRequest.sequence = statusOrCode;
        }

        newRequest.callback = callback;

        // When sendRequest cannot build a request (unknown device, empty client id, unmatched type
        // or an I/O error), the call ends with no notification and the callback is dropped.
        if (sendRequest(newRequest)) {
            // The size is checked before the add, so STARTED fires only on the change from an
            // empty list to a non-empty one.
            if (pendingRequests.size() == 0) {
                int eventType = OBSERVER_EVENT_STARTED;
                setChanged();
                notifyObservers(eventType);
            }

            pendingRequests.add(newRequest);
            // Runs on the shared thread pool rather than AsyncTask's serial executor, so several
            // requests can be in flight at once.
            new SendRequestTask(this, newRequest)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the HTTP request for the given type and stores it on the ServerRequest through
     * setConnection; it returns true only when a request was built and sends nothing itself.
     */
    public final boolean sendRequest(ServerRequest request) {
        int requestType = request.requestType;
        int deviceId = request.deviceId;
        HttpRequest httpRequest = null;
        DeviceModel device = null;

        // -1 means the request is not tied to a device; any other id must resolve to a device with
        // a non-empty code, because that code forms the device path. This lookup casts the context
        // itself to RemucApp, while the reads below go through getApplicationContext.
        if (deviceId != -1) {
            device = ((RemucApp) context).deviceStore.getDevice(deviceId);

            if (device == null || device.getCode().length() == 0) {
                return false;
            }
        }

        // The client id and secret are read from the store on each call, so a secret stored by a
        // registration affects requests built afterwards.
        String clientId = ((RemucApp) context.getApplicationContext()).deviceStore.getClientId();
        String secret = ((RemucApp) context.getApplicationContext()).deviceStore.getSecret();
        Locale locale = Locale.getDefault();

        try {
            // The switch works on the position RequestTypes.indexOf returns, not on the raw type.
            // A branch whose client id or device is missing leaves httpRequest null, which makes
            // the method return false. Example: index 3 with client id "abc" and device code "X1"
            // builds GET baseUrl + "client/abc/device/X1/status".
            switch (RequestTypes.indexOf(requestType)) {
                // The only branch that builds a request without checking for a client id.
                case 0:
                    httpRequest = httpClient.buildGetRequest(
                            new GenericUrl(baseUrl + "generated-client-id"));
                    break;

                case 1:
                    if (clientId.equals("")) {
                        break;
                    }

                    // Registration body is the new secret and the default language joined by one
                    // space, such as "<secret> en".
                    String secretToken = randomString();
                    String[] parts = {secretToken, locale.getLanguage()};
                    ByteArrayContent tokenData = ByteArrayContent.fromString(null, parts[0] + " " + parts[1]);

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/register"),
                            tokenData);

                    // The language goes to the "RemuPrefs" preferences through commit, which
                    // writes synchronously on this thread; the new secret is then stored in
                    // deviceStore as soon as the request is built, before anything is sent.
                    SharedPreferences.Editor editor =
                            context.getSharedPreferences("RemuPrefs", Context.MODE_PRIVATE).edit();

                    editor.putString("locale", Locale.getDefault().getLanguage());
                    editor.commit();

                    ((RemucApp) context.getApplicationContext()).deviceStore.setSecret(secretToken);
                    break;

                case 2:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/info"),
                            ByteArrayContent.fromString(null, request.getResponse()));
                    break;

                // Device branches need both a client id and a device; device is null whenever
                // deviceId was -1.
                case 3:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/status"));
                    }
                    break;

                case 4:
                    if (clientId.length() != 0 && device != null) {
                        GenericUrl url = new GenericUrl(
                                baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/assoc4");

                        JSONObject json = new JSONObject();
                        // checkId is sent only when it is exactly 4 characters long; otherwise an
                        // empty string is sent.
                        String checkId = device.getCheckId().length() == 4 ? device.getCheckId() : "";
                        json.put("checkId", checkId);
                        json.put("msg", request.getResponse());

                        // The JSON text holding checkId and the response as msg is sent as UTF-8
                        // bytes labelled application/x-www-form-urlencoded rather than a JSON
                        // content type.
                        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
                        ByteArrayContent content =
                                new ByteArrayContent("application/x-www-form-urlencoded", body);

                        httpRequest = httpClient.buildPostRequest(url, content);
                    }
                    break;

                case 5:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/cmd"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 6:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/setandroiduri"),
                            ByteArrayContent.fromString(null, request.getResponse()));
                    break;

                case 7:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/setassoc"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 8:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/assocstatus2"));
                    }
                    break;

                case 9:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/timers2"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                // Index 9 posts the response to this same path; this branch issues a GET to it.
                case 10:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/timers2"));
                    }
                    break;

                // Builds the same GET to the device status path as index 3.
                case 11:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/status"));
                    }
                    break;

                case 12:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildGetRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/messages"));
                    break;

                case 13:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/confirmmsg"),
                            ByteArrayContent.fromString(null, request.getResponse()));
                    break;

                case 14:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/location2"));
                    }
                    break;

                case 15:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildGetRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/assocreqs"));
                    break;

                case 16:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/ack"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                // The body is the current default language code, not the request's response.
                case 17:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/updatelang"),
                            ByteArrayContent.fromString(null, locale.getLanguage()));
                    break;

                case 18:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/seen"));
                    }
                    break;

                case 19:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/fleetpage"));
                    }
                    break;

                case 20:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/startevent"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 21:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/stopevent"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 22:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/updateevent"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 23:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/pinpointevent"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                // The fleet segment is the request's responseCode, which enqueue sets from
                // statusOrCode when requestType is 25.
                case 24:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/fleet/" +
                                        request.getResponseCode() + "/device/" +
                                        device.getCode() + "/tickets"));
                    }
                    break;

                case 25:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/radminpermission"));
                    }
                    break;

                case 26:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildPostRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/changeradminpermission"),
                                ByteArrayContent.fromString(null, request.getResponse()));
                    }
                    break;

                case 27:
                    if (clientId.length() != 0 && device != null) {
                        httpRequest = httpClient.buildGetRequest(
                                new GenericUrl(baseUrl + "client/" + clientId + "/device/" +
                                        device.getCode() + "/webclientlogincode"));
                    }
                    break;

                case 28:
                    if (clientId.length() == 0) {
                        break;
                    }

                    httpRequest = httpClient.buildPostRequest(
                            new GenericUrl(baseUrl + "client/" + clientId + "/approveterms"),
                            ByteArrayContent.fromString(null, request.getResponse()));
                    break;

                default:
                    break;
            }
        } catch (IOException e) {
            // An I/O failure while building is printed and reported as false, so enqueue drops the
            // request.
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            // Only the JSON puts in index 4 throw JSONException; it is rethrown unchecked and
            // escapes to the caller of enqueue.
            throw new RuntimeException(e);
        }

        if (httpRequest != null) {
            // Raw types 1 and 2 go out without an Authorization header; every other type carries
            // the stored secret as the header value, with no scheme prefix.
            if (requestType != 1 && requestType != 2) {
                HttpHeaders requestOptions = httpRequest.getHeaders();
                requestOptions.setAuthorization(secret);
                httpRequest.setHeaders(requestOptions);
            }

            // SendRequestTask later works from the request stored here.
            request.setConnection(httpRequest);
            return true;
        }

        return false;
    }

    /**
     * Shows the connection-error toast at most once per NETWORK_ERROR_MESSAGE_DELAY.
     */
    public final void showConnectionErrorOnce() {
        long currentTime = System.currentTimeMillis();

        // Example: after a toast at 100000 ms, a call at 110000 compares against 95000 and is
        // skipped, while a call at 116000 compares against 101000 and shows the toast.
        if (lastErrorTime < currentTime - NETWORK_ERROR_MESSAGE_DELAY) {
            lastErrorTime = currentTime;

            String errorMessage =
                    context.getResources().getString(R.string.connection_error);

            ((RemucApp) context.getApplicationContext()).showToast(errorMessage);
        }
    }
}
