/*
 * Contract for a lifecycle-driven object: start, stop, listening state, state dumps, fragment
 * attachment.
 */
package app.apiclient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import lifecycle.LifecycleFragment;

public interface LifecycleCallbacks {
    void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    boolean isListening();

    void onStart();

    void onStop();

    LifecycleFragment attachDelegate(LifecycleFragment param);
}
