/*
 * Singleton that builds the shared Retrofit instance and lazily creates the CloudService and
 * FileUploadService proxies from it. The base URL and log level are read from
 * CloudStorageManager's SDK options once, when this class is first initialised. Those options must
 * therefore be set before any service is requested. Gson maps only fields annotated with Expose.
 */
package com.cloud.sdk.cloudstorage.api;

import com.cloud.sdk.cloudstorage.upload.CloudStorageManager;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class EapHttpClient {
    public static final EapHttpClient INSTANCE;
    static final Retrofit retrofit;
    private static final Lazy<CloudService> configService$delegate;
    private static final Lazy<FileUploadService> fileUploadService$delegate;

    private EapHttpClient() {
    }

    /**
     * Each call builds a new OkHttpClient; connecting times out after 10 seconds, reads and writes
     * after 30.
     */
    public final OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(getLogLevel())).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).connectTimeout(10L, TimeUnit.SECONDS).build();
    }

    private final HttpLoggingInterceptor.Level getLogLevel() {
        // Verbose mode logs request and response headers; otherwise only the request and response
        // lines are logged.
        return CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().isVerboseLog$cloud_storage_sdk_release() ? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.BASIC;
    }

    public final CloudService getConfigService() {
        return configService$delegate.getValue();
    }

    public final FileUploadService getFileUploadService() {
        return fileUploadService$delegate.getValue();
    }

    static {
        INSTANCE = new EapHttpClient();
        // The lazy delegates are created before retrofit is assigned. This works only because
        // their lambdas read retrofit on first use, after this static block has finished.
        configService$delegate = LazyKt.lazy(() -> EapHttpClient.retrofit.create(CloudService.class));
        fileUploadService$delegate = LazyKt.lazy(() -> EapHttpClient.retrofit.create(FileUploadService.class));
        retrofit = new Retrofit.Builder().baseUrl(CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().getServerHost$cloud_storage_sdk_release()).client(INSTANCE.getOkHttpClient()).addConverterFactory(GsonConverterFactory.create(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create())).build();
    }
}
