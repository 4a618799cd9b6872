// Stand-in for the vendor epona IPC framework (no registry serves it): the response of a call.
package com.oplus.epona;

public final class h_2 {
    private final String message;

    private h_2(String message) {
        this.message = message;
    }

    /** A failed response carrying the given message. */
    public static h_2 k(String message) {
        return new h_2(message);
    }
}
