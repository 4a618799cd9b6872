package com.cloud.sdk.cloudstorage.api

/**
 * The delete reply is only logged, so none of its fields are read.
 */
class DltFileResponse
