/*
 * Fetches an access token from the log service in one blocking call. request makes a fresh AES key
 * and encrypts it with the server's RSA public key for the request body. It sends that body, with
 * device and app headers, through the injected CloudService and pairs the returned token with the
 * same AES key. A non-2xx HTTP status raises HttpException. A 2xx reply with no body, or with a
 * body code other than 200, raises CloudServerException. Both exceptions are tagged with the
 * access-token API type.
 */
package com.cloud.sdk.cloudstorage.api;

import android.os.Build;

import com.cloud.sdk.cloudstorage.utils.AESUtil;
import com.cloud.sdk.cloudstorage.utils.ApkInfo;
import com.cloud.sdk.cloudstorage.utils.DeviceInfo;
import com.cloud.sdk.cloudstorage.utils.OcsLog;
import com.cloud.sdk.cloudstorage.utils.RSAUtil;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import retrofit2.Response;

import java.io.IOException;
import java.util.Map;

public final class AccessTokenService {
    private static final String TAG = "AccessTokenService";
    private static final ApiType API_TYPE = ApiType.AccessTokenApi;
    public static final Companion Companion = new Companion(null);
    private final CloudService cloudService;

    /**
     * A null device id is sent as an empty string rather than dropped, and the SDK version is
     * fixed at 3.0.0 both here and in the request body.
     */
    private final Map<String, String> getHttpHeader() {
        String deviceId = DeviceInfo.INSTANCE.getDeviceId();
        return MapsKt.mapOf(TuplesKt.to("OCLOUD-IMEI", deviceId == null ? "" : deviceId), TuplesKt.to("OCLOUD-MODEL", Build.MODEL), TuplesKt.to("OCLOUD-VERSION", String.valueOf(ApkInfo.INSTANCE.getVersionCode())), TuplesKt.to("OCLOUD-SDK-VERSION", "3.0.0"), TuplesKt.to("OCLOUD-APPID", ApkInfo.INSTANCE.getEncodePkgName()));
    }

    private final AccessTokenRequest getHttpRequest(String aesSecret, String serverPublicKey) {
        return new AccessTokenRequest(ApkInfo.INSTANCE.getEncodePkgName(), "3.0.0", RSAUtil.INSTANCE.encrypt(aesSecret, serverPublicKey));
    }

    /**
     * The call runs synchronously through execute, so it must run on a thread that allows network
     * I/O; transport failures surface as IOException.
     */
    public final AccessToken request(String serverPublicKey) throws CloudServerException, HttpException, IOException {
        OcsLog.INSTANCE.i(TAG, () -> "request token: " + serverPublicKey);
        String aesSecret = generateAesSecret();
        Response<AccessTokenResponse> retrofitResponse = this.cloudService.fetchAccessToken(getHttpHeader(), getHttpRequest(aesSecret, serverPublicKey)).execute();
        if (retrofitResponse.isSuccessful()) {
            AccessTokenResponse body = retrofitResponse.body();
            if (body == null) {
                // A successful status with a missing body has no server code to forward, so 0 is
                // reported.
                throw new CloudServerException(API_TYPE, 0, "unknown exception: body is empty");
            } else if (body.getCode() == 200) {
                String accessToken = body.getData().getAccessToken();
                OcsLog.INSTANCE.i(TAG, () -> "request token time: " + body.getData().getTimestamp());
                // The plain AES key goes back with the token because the server was sent only its
                // RSA-encrypted form.
                return new AccessToken(accessToken, aesSecret);
            } else {
                throw new CloudServerException(API_TYPE, body.getCode(), body.getMsg());
            }
        } else {
            throw new HttpException(API_TYPE, retrofitResponse.code(), retrofitResponse.message());
        }
    }

    public AccessTokenService(CloudService cloudService) {
        this.cloudService = cloudService;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    private final String generateAesSecret() {
        return AESUtil.INSTANCE.generateKey();
    }
}
