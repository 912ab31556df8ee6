/*
 * Gives access to an activity and takes its results by request code.
 */
package app.apiclient;

import android.app.Activity;
import android.content.Intent;

public interface ActivityResultHost {
    Activity getActivity();

    void onActivityResult(int requestCode, Intent data);
}
