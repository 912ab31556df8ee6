package util;

/**
 * Server request types as given to RemoteRequestQueue.enqueue: 1 client id, 2 register, 3 build
 * trace, 4 status, 5 association, 6 command, ... 28 login code, 29 terms approval.
 */
public final class RequestTypes {
    public static final int FIRST = 1;
    public static final int LAST = 29;

    private RequestTypes() {
    }

    /**
     * Case index of a request type in the request switches: type - 1 for the known types, -1 for
     * any other.
     */
    public static int indexOf(int requestType) {
        return requestType >= FIRST && requestType <= LAST ? requestType - 1 : -1;
    }
}
