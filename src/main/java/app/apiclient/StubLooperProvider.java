/*
 * LooperProvider whose getLooper throws a NullPointerException instead of returning a Looper.
 */
package app.apiclient;

import android.os.Looper;

import api.LooperProvider;

public final class StubLooperProvider extends LooperProvider {
    // Not supported; always throws
    @Override
    public final Looper getLooper() {
        throw null;
    }
}
