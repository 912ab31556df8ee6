/*
 * Base for a queued API call tagged with a feature id. Subclasses say whether they can run on a
 * given ClientProvider and which features they need. They then execute against that provider and
 * complete, or fail with a Status or an exception.
 */
package app.apiclient;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

public abstract class ApiTask {
    public final int featureId;

    public ApiTask(int id) {
        this.featureId = id;
    }

    /**
     * The status uses the fixed code 19 and a message of the exception's simple class name, a
     * colon and its localized message. A DeadObjectException with no message gives
     * "DeadObjectException: null".
     */
    public static Status createStatus(RemoteException remoteException) {
        String localizedMessage = remoteException.getClass().getSimpleName() + ": " + remoteException.getLocalizedMessage();
        return new Status(19, localizedMessage, null, null);
    }


    public abstract boolean canRun(ClientProvider connectionProvider);

    public abstract Feature[] getFeatures(ClientProvider connectionProvider);

    public abstract void failWithStatus(Status status);

    public abstract void failWithException(Exception exception);

    public abstract void finish(TaskCompleter completer, boolean runningSignOut);

    public abstract void execute(ClientProvider connectionProvider) throws DeadObjectException;
}
