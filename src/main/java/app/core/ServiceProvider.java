/*
 * Builds one Retrofit client with a Gson converter on the EAP host and keeps it in a process-wide
 * singleton that hands out two API proxies, so callers must null-check them. The host is read only
 * in the constructor, and the instance is never replaced, so a host set after the first
 * getInstance call is not picked up.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

import app.api.CheckApi;
import app.api.CloudApi;
import app.device.HttpUrlConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The EAP server's upload APIs, on the EAP host read when first asked for; without a host both
 * are null.
 */
public class ServiceProvider {
    /**
     * Volatile so double-checked locking in getInstance never lets another thread see a half-built
     * provider.
     */
    private static volatile ServiceProvider instance;

    private final Gson jsonHelper = new GsonBuilder().create();
    private CheckApi checkApi;
    private CloudApi cloudApi;

    private ServiceProvider(Context context) {
        String host = HttpUrlConfig.getEapHost(context);
        // A null or empty host leaves both APIs null, and because this instance is kept they stay
        // null for the life of the process.
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // A host that is not a valid HTTP URL makes Retrofit throw here, from inside getInstance.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create(jsonHelper)).build();
        checkApi = retrofit.create(CheckApi.class);
        cloudApi = retrofit.create(CloudApi.class);
    }

    public static ServiceProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceProvider.class) {
                if (instance == null) {
                    // Only the first caller's context is used, and only its application context,
                    // so the singleton holds no Activity.
                    instance = new ServiceProvider(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public CheckApi getCheckApi() {
        return checkApi;
    }

    public CloudApi getCloudApi() {
        return cloudApi;
    }

    /**
     * The converter's own Gson, so text serialized with it matches the request bodies Retrofit
     * sends.
     */
    public Gson getJsonHelper() {
        return jsonHelper;
    }
}
