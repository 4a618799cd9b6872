/*
 * Binder stub that relays each IPackageDataObserver.onRemoveCompleted call to the
 * PackageDataRemoveObserver held in val$observerNative. It passes the package name and success
 * flag unchanged, and that field is never checked for null.
 */
package com.oplus.compat.content.pm;

import android.content.pm.IPackageDataObserver;

final class PackageManagerNative$7 extends IPackageDataObserver.Stub {
    final /* synthetic */ PackageDataRemoveObserver val$observerNative;

    PackageManagerNative$7(PackageDataRemoveObserver packageDataRemoveObserver) {
        this.val$observerNative = packageDataRemoveObserver;
    }

    @Override // android.content.pm.IPackageDataObserver
    public void onRemoveCompleted(String packageName, boolean succeeded) {
        this.val$observerNative.onRemoveCompleted(packageName, succeeded);
    }
}
