/*
 * Empty final class that implements EponaCallback and adds no members.
 */
package com.oplus.compat.content.pm;

import com.oplus.epona.EponaCallback;

final class EponaPackageManagerAdapter implements EponaCallback {
}
