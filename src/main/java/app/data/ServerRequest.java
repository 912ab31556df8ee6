/*
 * Holds one queued server call: the target device and request type, the prepared HTTP request, the
 * resends left, and the state and response text that SendRequestTask writes back for the callback.
 */
package app.data;

import android.os.Handler;

import com.google.api.client.http.HttpRequest;

public final class ServerRequest {
    /**
     * SendRequestTask lowers this on each null result; at 0 the request is dropped.
     */
    public int retriesLeft = 5;
    public final int deviceId; // RemuDatabase device ID
    public final int requestType;
    public int sequence; // ticket or control number
    public HttpRequest connection;
    public int responseCode;
    public String response;
    public RequestState state;
    public Handler.Callback callback =null;

    public ServerRequest(final int deviceID, final int kind) {
        deviceId = deviceID;
        requestType = kind;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setConnection(final HttpRequest connection) {
        this.connection = connection;
    }
}
