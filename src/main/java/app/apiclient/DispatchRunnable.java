/*
 * Each job reads its two untyped slots according to kind, and BrokerCallbacks posts binding
 * results to the api manager's handler as kind 0. The binding branch and the sign-in branch share
 * one BrokerCallbacks. The binding branch sets connected, and the sign-in branch stores the
 * account accessor and scopes. Whichever of the two runs second asks the client for its remote
 * service. Failures on either path go to the ClientProvider that the manager tracks under the
 * client's key.
 */
package app.apiclient;

import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;

import common.AccountAccessor;
import common.AccountAccessorProxy;
import common.ClientConstants;
import common.Preconditions;

import java.util.Set;

/**
 * Runs one of three deferred jobs, picked by {@code kind}: handling a service binding result,
 * handing an activity to a consumer, or handling a sign-in response.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * 0 handles a binding result, 1 delivers an activity, and any other value handles a sign-in
     * response.
     */
    public final int kind;
    /**
     * first holds the payload (result, holder or response); second holds the receiver (callbacks,
     * consumer or coordinator).
     */
    public final Object first;
    public final Object second;

    /**
     * The arguments are stored crosswise: the response goes to first and the receiver to second.
     * With subtype 0 they must be a ConnectionResult and a BrokerCallbacks; for the sign-in branch
     * they must be a zak and a SignInCoordinator, or run fails with a ClassCastException.
     */
    public DispatchRunnable(Object outgoingManager, AbstractSafeParcelable response, int subtype) {
        this.kind = subtype;
        this.second = outgoingManager;
        this.first = response;
    }

    /**
     * The holder's activity is read when run executes, not here, so a later change to the holder
     * is seen.
     */
    public DispatchRunnable(ActivityHolder activityHolder, ActivityConsumer consumer) {
        this.kind = 1;
        this.first = activityHolder;
        this.second = consumer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ConnectionResult connectionResult = (ConnectionResult) first;
                BrokerCallbacks otherCallbacks = (BrokerCallbacks) second;
                ApiClient client = otherCallbacks.client;

                // Nothing to do if the client is no longer tracked
                ClientProvider connectionRecord = (ClientProvider) otherCallbacks.apiManager.clients.get(otherCallbacks.apiKey);
                if (connectionRecord == null) {
                    return;
                }

                // A failed bind goes straight to the record with no exception and ends the job;
                // connected is not set.
                if (!connectionResult.isSuccess()) {
                    connectionRecord.fail(connectionResult, null);
                    return;
                }

                // Set before any request so that a sign-in response handled later sees the
                // connection and makes the request itself.
                otherCallbacks.connected = true;

                // For sign-in clients the request is made here only if the accessor already
                // arrived; otherwise the sign-in branch makes it when the accessor comes in.
                if (client.requiresSignIn()) {
                    // Only continue once an account accessor has been delivered
                    if (otherCallbacks.connected) {
                        AccountAccessor accountAccessor = otherCallbacks.accountAccessor;
                        if (accountAccessor != null) {
                            client.getRemoteService(accountAccessor, otherCallbacks.scopes);
                        }
                    }
                } else {
                    try {
                        // Clients without sign-in ask with no accessor and with the client's own
                        // scopes.
                        client.getRemoteService(null, client.getScopes());
                    } catch (SecurityException securityException) {
                        Log.e("GoogleApiManager", "Failed to get service from broker. ", securityException);
                        client.disconnect("Failed to get service from broker.");
                        connectionRecord.fail(new ConnectionResult(10), null);
                    }
                }
                return;
            case 1:
                ActivityHolder activityRecord = (ActivityHolder) this.first;
                ActivityConsumer consumer = (ActivityConsumer) this.second;
                // Read once into a local so that the null check and the call see the same value of
                // the volatile field.
                AppCompatActivity capturedActivity = activityRecord.activity;
                // If the holder's activity has been cleared to null, the consumer is simply not
                // called.
                if (capturedActivity != null) {
                    consumer.onActivityAvailable(capturedActivity);
                }
                return;
            default:
                SignInCoordinator subclass = (SignInCoordinator) this.second;
                zak result = (zak) this.first;
                ConnectionResult returnedResult = result.n;

                // A failed sign-in fails the client's pending work and ends the coordinator's
                // work.
                if (!returnedResult.isSuccess()) {
                    subclass.brokerCallbacks.failPending(returnedResult);
                    subclass.finisher.finish();
                    return;
                }

                zav response = result.o;
                // A successful result must carry a response before its fields are read.
                Preconditions.checkNotNull(response);
                ConnectionResult accountReadConnectionResult = response.o;
                // Sign-in can succeed while resolving the account fails. That case is logged as an
                // unexpected state, with a stack trace, and handled as a failure.
                if (!accountReadConnectionResult.isSuccess()) {
                    String possibleMessage = String.valueOf(accountReadConnectionResult);
                    Exception exception = new Exception();
                    Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: " + possibleMessage, exception);

                    subclass.brokerCallbacks.failPending(accountReadConnectionResult);
                    subclass.finisher.finish();
                    return;
                }

                // Turn the returned binder into an account accessor and pass it on
                BrokerCallbacks callbacks = subclass.brokerCallbacks;
                IBinder binder = response.n;
                AccountAccessor accessor = null;
                // With no binder the accessor stays null, which leads to the null-response failure
                // below.
                if (binder != null) {
                    // Triggers initialization of ClientConstants
                    int code = ClientConstants.code;
                    // A binder in this process that already implements the interface is used
                    // directly; otherwise calls go through a proxy over the binder.
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                    if (localInterface instanceof AccountAccessor) {
                        accessor = (AccountAccessor) localInterface;
                    } else {
                        accessor = new AccountAccessorProxy(binder, "com.google.android.gms.common.internal.IAccountAccessor", 2);
                    }
                }
                Set scopes = subclass.scopes;
                // Accessor and scopes are stored first, so the binding branch can use them if it
                // has not run yet.
                if (accessor != null && scopes != null) {
                    callbacks.accountAccessor = accessor;
                    callbacks.scopes = scopes;
                    // The request is made now only if binding already succeeded; otherwise the
                    // binding branch makes it when it runs.
                    if (callbacks.connected) {
                        callbacks.client.getRemoteService(accessor, scopes);
                    }
                } else {
                    // A missing accessor or missing scopes fails the pending work with a fixed
                    // result code.
                    Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                    callbacks.failPending(new ConnectionResult(4));
                }
                // Reached on both success and the null case, so each way out of this branch calls
                // finish exactly once.
                subclass.finisher.finish();
                return;
        }
    }
}
