package config;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

/**
 * Settings applied to every server call that RemoteRequestQueue builds.
 */
public final class ClientConfig implements HttpRequestInitializer {
    @Override
    public void initialize(HttpRequest request) {
        // SendRequestTask retries calls with no reply itself.
        request.setNumberOfRetries(0);
    }
}
