/*
 * Adapts the platform's IPackageDataObserver binder callback to a PackageDataRemoveObserver.
 * onRemoveCompleted forwards the package name and success flag as received, and a null observer
 * throws NullPointerException.
 */
package com.oplus.compat.content.pm;

import android.content.pm.IPackageDataObserver;

final class PackageManagerNative$6 extends IPackageDataObserver.Stub {
    final /* synthetic */ PackageDataRemoveObserver val$observer;

    PackageManagerNative$6(PackageDataRemoveObserver packageDataRemoveObserver) {
        this.val$observer = packageDataRemoveObserver;
    }

    @Override // android.content.pm.IPackageDataObserver
    public void onRemoveCompleted(String packageName, boolean succeeded) {
        this.val$observer.onRemoveCompleted(packageName, succeeded);
    }
}
