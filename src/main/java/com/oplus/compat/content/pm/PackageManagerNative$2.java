/*
 * Binder stub for the platform's IPackageDeleteObserver that passes each packageDeleted call,
 * unchanged, to the PackageDeleteObserver given to its constructor. A null observer throws
 * NullPointerException on the first call.
 */
package com.oplus.compat.content.pm;

import android.content.pm.IPackageDeleteObserver;

final class PackageManagerNative$2 extends IPackageDeleteObserver.Stub {
    final /* synthetic */ PackageDeleteObserver val$observer;

    PackageManagerNative$2(PackageDeleteObserver packageDeleteObserver) {
        this.val$observer = packageDeleteObserver;
    }

    @Override // android.content.pm.IPackageDeleteObserver
    public void packageDeleted(String packageName, int returnCode) {
        this.val$observer.packageDeleted(packageName, returnCode);
    }
}
