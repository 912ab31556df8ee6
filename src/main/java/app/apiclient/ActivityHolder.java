/*
 * Pairs an activity with a handler on the supplied looper and a key built from that same activity
 * and a string.
 */
package app.apiclient;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import common.Preconditions;

import handler.MainHandler;

public final class ActivityHolder {
    /**
     * Volatile, so a job run on another thread, such as DispatchRunnable, reads the current
     * activity.
     */
    public volatile AppCompatActivity activity;
    public volatile ActivityKey key;
    public final MainHandler handler;

    public ActivityHolder(Looper looper,
                          AppCompatActivity activity,
                          String key) {
        this.handler = new MainHandler(looper);
        this.activity = activity;
        // The string is checked before it is wrapped into the key.
        Preconditions.checkNotEmpty(key);
        this.key = new ActivityKey(activity, key);
    }
}
