/*
 * Reports a configuration failure as an IOException with a required non-null message;
 * EncryptFileBody throws it when encryption hits a NumberFormatException.
 */
package com.cloud.sdk.cloudstorage.http;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class ConfigException extends IOException {
    public ConfigException(String msg) {
        super(msg);
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
