/*
 * Turns system connectivity broadcasts into an app-level ordered broadcast "emb.remuc.NET_STATE",
 * whose "state" extra is 1 when connected and 0 when EXTRA_NO_CONNECTIVITY is true.
 */
package emb.remuc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent == null)
			return;
		Bundle extras = intent.getExtras();
		// A missing extra reads as false, so it counts as connected.
		final var noConn = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
		if (!noConn) {
			final var state = new Intent("emb.remuc.NET_STATE");
			state.putExtra("state", 1);
            // Sent as an ordered broadcast with no required permission.
            context.sendOrderedBroadcast(state, null);
		} else {
			final var state = new Intent("emb.remuc.NET_STATE");
			state.putExtra("state", 0);
			context.sendOrderedBroadcast(state, null);
		}
	}
}
