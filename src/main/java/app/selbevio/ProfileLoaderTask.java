/*
 * Generic Runnable that first records the query time in the common preferences. It then reads the
 * JSON profile stored under a key through ProfileProviderUtils and parses it with Gson into the
 * given class. The result goes to ProfileUtils according to its exact runtime class. A parse
 * failure or a null result is logged, and nothing is applied.
 */
package app.selbevio;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;

public class ProfileLoaderTask<T> implements Runnable {
    private Context context;
    private String profileKey;
    /**
     * Target class for Gson. Only SelbeVioConfig or ModuleProfile lead to an update in
     * applyProfile.
     */
    private Class<T> profileClass;

    public ProfileLoaderTask(Context context, String profileKey, Class<T> profileClass) {
        this.context = context;
        this.profileKey = profileKey;
        this.profileClass = profileClass;
    }

    /**
     * Only SelbeVioConfig and ModuleProfile are applied, matched on the exact class; subclasses
     * and other types are only logged.
     */
    private void applyProfile(T profile) {
        if (!SelbeVioConfig.class.equals(profile.getClass())) {
            if (ModuleProfile.class.equals(profile.getClass())) {
                ProfileUtils.updateAbConfigProfile(context, (ModuleProfile) profile);
            } else {
                CrashLog.warn("ProfileLoaderTask",
                        "Failed to update profile for invalid type.");
            }
        } else {
            ProfileUtils.updateAnrDumpProfile(context, (SelbeVioConfig) profile);
        }
    }

    private void updateQueryTimestamp() {
        // Stored under "query_rus_timestamp" as epoch milliseconds.
        CommonUtils.getCommonPrefs(context).edit().putLong("query_rus_timestamp",
                System.currentTimeMillis()).apply();
        Log.i("ProfileLoaderTask", "update the timestamp which record the query database.");
    }

    @Override
    public void run() {
        CrashLog.debug("ProfileLoaderTask", "Start resolve profile: " + profileKey + " from RUS");
        // The timestamp is written before the query, so it advances even when the profile is
        // missing or cannot be parsed.
        updateQueryTimestamp();
        String filterProfileXml = ProfileProviderUtils.queryXmlByFilterName(context, profileKey);
        T content;
        try {
            // Gson returns null for null or empty input, which reaches the warning branch below
            // instead of throwing.
            content = new Gson().fromJson(filterProfileXml, profileClass);
        } catch (JsonParseException e) {
            CrashLog.warn("ProfileLoaderTask",
                    "newProfile JsonParseException failed!" + e);
            content = null;
        }
        if (content == null) {
            CrashLog.warn("ProfileLoaderTask",
                    "Failed to resolve content to Profile, content: " + filterProfileXml);
        } else {
            applyProfile(content);
        }
    }
}
