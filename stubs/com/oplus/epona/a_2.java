// Stand-in for the vendor epona IPC framework (no registry serves it): the callback of a call.
package com.oplus.epona;

public interface a_2 {
    void onReceive(h_2 response);
}
