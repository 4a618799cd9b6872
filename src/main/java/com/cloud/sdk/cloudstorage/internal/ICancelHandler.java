package com.cloud.sdk.cloudstorage.internal;

import java.io.IOException;

/**
 * Asked before each chunk of a request body is written; true aborts the write.
 */
public interface ICancelHandler {
    /**
     * Polled once per chunk, so a cancel takes effect at the next chunk, not in the middle of one.
     */
    boolean isCancelled();

    /**
     * An IOException, so it ends the HTTP call like a network failure.
     */
    class CancellationException extends IOException {
        public CancellationException() {
            super("upload cancelled");
        }
    }
}
