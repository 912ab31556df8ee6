package app.data;

import android.os.Handler;
import android.os.Looper;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import callbacks.ReplyCallback;

// Utility class for running asynchronous tasks
public final class TaskRunner {
    public final ExecutorService executor;
    public final Handler mainHandler;
    public final String name;
    public String statusText = "";
    public String errorText = "";

    public static final HttpRequestFactory config;

    public TaskRunner(String name) {
        this.name = name;
        // Four worker threads are shared by all tasks of this runner.
        this.executor = Executors.newFixedThreadPool(4);
        // Bound to the main looper so results can be posted to UI code.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Asks the server, as the client statusText with the secret errorText, whether the device with
     * this serial can be associated; name is the server's base URL. Runs on the executor and hands
     * the status and body to the callback on the main thread.
     */
    public void checkAssociation(String code, JSONObject body, ReplyCallback callback) {
        int status = -1;
        String text = "";
        try {
            HttpRequest request = config.buildPostRequest(
                    new GenericUrl(name + "client/" + statusText + "/device/" + code + "/assoc4"),
                    new ByteArrayContent("application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8)));
            request.getHeaders().setAuthorization(errorText);
            request.setThrowExceptionOnExecuteError(false);
            HttpResponse response = request.execute();
            status = response.getStatusCode();
            text = response.parseAsString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final int replyStatus = status;
        final String replyText = text;
        mainHandler.post(() -> callback.onReply(replyStatus, replyText));
    }

    static {
        // Built once per class load and shared by every instance.
        NetHttpTransport builder = new NetHttpTransport();
        config = builder.createRequestFactory();
    }
}
