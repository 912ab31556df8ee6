package app.apiclient;

import com.google.android.gms.common.ConnectionResult;

import api.ApiClient;

import common.AccountAccessor;
import common.ConnectionListener;

import java.util.Set;

/**
 * Keeps the account accessor and scopes for one API client and forwards binding results
 * to the api manager's handler.
 */
public final class BrokerCallbacks implements ConnectionListener {
    /**
     * connected, accountAccessor and scopes are read and written by the posted DispatchRunnable on
     * the manager's handler.
     */
    public final ApiClient client;
    public final ApiManager apiManager;

    public AccountAccessor accountAccessor;
    public final ApiKey apiKey;

    public Set scopes;
    public boolean connected;

    public BrokerCallbacks(ApiManager apiManager,
                           ApiClient apiClient,
                           ApiKey accountTypeKey) {
        this.apiManager = apiManager;
        accountAccessor = null;
        scopes = null;
        connected = false;
        client = apiClient;
        apiKey = accountTypeKey;
    }

    // Receives the result of binding to the service, successful or not
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // Handling is deferred to the handler thread through a kind 0 job, whatever the result.
        apiManager.handler.post(new DispatchRunnable(this, connectionResult, 0));
    }

    /**
     * Does nothing if the client is no longer tracked under this key.
     */
    public final void failPending(ConnectionResult connectionResult) {
        ClientProvider clientProvider = (ClientProvider) apiManager.clients.get(this.apiKey);

        if (clientProvider != null) {
            clientProvider.failWith(connectionResult);
        }
    }
}
