// Stand-in for the vendor epona IPC framework (no registry serves it): an interceptor and its chain.
package com.oplus.epona;

public interface e_2 {
    /** Handles the call, or passes it on by calling d() on the chain. */
    void a(a_2 chain);

    interface a_2 {
        /** The request. */
        g_2 a();

        /** The callback that receives the response. */
        com.oplus.epona.a_2 b();

        /** Whether the call is asynchronous. */
        boolean c();

        /** Passes the call to the next interceptor. */
        void d();
    }
}
