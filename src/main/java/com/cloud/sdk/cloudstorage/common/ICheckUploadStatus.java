package com.cloud.sdk.cloudstorage.common;

/**
 * Asked before and during an upload; false stops it.
 */
public interface ICheckUploadStatus {
    /**
     * Returning false at any check stops the upload; true lets it go on.
     */
    boolean onCheckUploadStatus();
}
