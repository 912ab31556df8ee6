/*
 * Receives a resolved street address along with the list position it belongs to.
 */
package app.data;

public interface LocationCallback {
    void onAddressFound(int index, String address);
}
