/*
 * Receives one request's outcome together with its raw body bytes, which are null when none were
 * read.
 */
package com.cloud.sdk.cloudstorage.internal;

import com.cloud.sdk.cloudstorage.http.ResponseInfo;

public interface ICompletionHandler {
    void complete(ResponseInfo info, byte[] response);
}
