// Stand-in for the vendor epona IPC framework (no registry serves it): the callback marker its adapters implement.
package com.oplus.epona;

public interface EponaCallback {
}
