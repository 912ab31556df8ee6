/*
 * Looks up a street address for a latitude and longitude on a background thread using the platform
 * Geocoder. It then hands the joined address lines and the caller's list position to a
 * LocationCallback on the main thread. Failed lookups, no results and empty addresses produce no
 * callback.
 */
package app.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Resolves street address from latitude-longitude pair
public final class ReverseGeocodeTask extends AsyncTask<Object, Object, Pair<Integer, String>> {
    public final Geocoder geocoder;
    public final LocationCallback callback;

    public ReverseGeocodeTask(Context context, LocationCallback callback) {
        geocoder = new Geocoder(context);
        this.callback = callback;
    }

    @Override
    public Pair<Integer, String> doInBackground(Object... params) {
        if (params == null)
            return null;
        // The position is an optional third parameter; without it the result carries -1.
        int position = -1;
        if (params.length == 3)
            position = (Integer) params[2];

        List<Address> addresses = null;
        try {
            // Asks for at most one result. An IOException or IllegalArgumentException leaves
            // addresses null, so the task returns null.
            addresses = geocoder.getFromLocation((Double) params[0], (Double) params[1], 1);
        } catch (IOException | IllegalArgumentException ignored) { } // In case service is not available
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            ArrayList<String> lines = new ArrayList<>();
            int i = 0;
            while (address.getAddressLine(i) != null) {
                lines.add(address.getAddressLine(i));
                i++;
                // Stops after six lines (indices 0 to 5). The lines are joined with a comma and a
                // space, so lines "A" and "B" give "A, B".
                if (i > 5)
                    break;
            }
            return Pair.create(position, TextUtils.join(", ", lines));
        } else {
            // Service did not find address for given lat-lon pair
            return null;
        }
    }

    @Override
    public void onPostExecute(Pair<Integer, String> result) {
        // An address with no lines joins to an empty string and is dropped here as well.
        if (result == null || result.second.length() <= 0)
            return;
        callback.onAddressFound(result.first, result.second);
    }
}
