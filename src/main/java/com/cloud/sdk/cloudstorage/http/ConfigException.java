package com.cloud.sdk.cloudstorage.http;

import java.io.IOException;

import runtime.ProfileCommand;

/**
 * An IOException subclass, so it passes through the IO paths of an HTTP body write.
 */
public final class ConfigException extends IOException {
    public ConfigException(String msg) {
        ProfileCommand.checkParameterNotNull(msg, "msg");
        super(msg);
    }
}
