/*
 * Callback interface that receives a package name and an integer return code after a deletion.
 */
package com.oplus.compat.content.pm;

public interface PackageDeleteObserver {
    void packageDeleted(String packageName, int returnCode);
}
