/*
 * Callback interface that reports, by package name, whether removing package data succeeded.
 */
package com.oplus.compat.content.pm;

public interface PackageDataRemoveObserver {
    void onRemoveCompleted(String packageName, boolean succeeded);
}
