/*
 * Receives connection events: connected with a bundle, suspended with a cause, or failed.
 */
package app.apiclient;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionCallbacks {
    void onConnected(Bundle bundle);

    void onConnectionSuspended(int type);

    void onConnectionFailed(ConnectionResult connectionResult);
}
