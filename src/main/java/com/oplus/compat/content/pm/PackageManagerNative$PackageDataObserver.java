/*
 * Wraps a PackageDataRemoveObserver in an IPackageDataObserver binder stub, so removal results
 * that arrive over binder reach it. The constructor is private.
 */
package com.oplus.compat.content.pm;

import android.content.pm.IPackageDataObserver;

class PackageManagerNative$PackageDataObserver extends IPackageDataObserver.Stub {
    private PackageDataRemoveObserver mObserver;

    private PackageManagerNative$PackageDataObserver(PackageDataRemoveObserver observer) {
        this.mObserver = observer;
    }

    @Override // android.content.pm.IPackageDataObserver
    public void onRemoveCompleted(String packageName, boolean succeeded) {
        PackageDataRemoveObserver packageDataRemoveObserver = this.mObserver;
        // With a null observer the callback does nothing instead of crashing.
        if (packageDataRemoveObserver != null) {
            packageDataRemoveObserver.onRemoveCompleted(packageName, succeeded);
        }
    }
}
