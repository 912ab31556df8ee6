/*
 * Value key made of an activity and a string, fit for use in hash maps. Equality and hashing both
 * go by the activity's identity and the string's content, so the two stay consistent.
 */
package app.apiclient;

import androidx.appcompat.app.AppCompatActivity;

public final class ActivityKey {
    public final AppCompatActivity activity;
    public final String key;

    public ActivityKey(AppCompatActivity activity, String string) {
        this.activity = activity;
        this.key = string;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (obj instanceof ActivityKey) {
                ActivityKey rhs = (ActivityKey) obj;
                // Activities are compared by reference and strings by content. Two keys built
                // separately for the same activity instance and "a" are equal; keys for two
                // distinct activities are not, even if those activities compare equal.
                if (this.activity == rhs.activity && this.key.equals(rhs.key)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Activities are hashed by identity
        return (System.identityHashCode(this.activity) * 31) + this.key.hashCode();
    }
}
