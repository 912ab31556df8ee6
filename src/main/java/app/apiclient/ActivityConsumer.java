/*
 * Callback that receives an activity once one is available to use.
 */
package app.apiclient;

import androidx.appcompat.app.AppCompatActivity;

public interface ActivityConsumer {
    void onActivityAvailable(AppCompatActivity activity);
}
