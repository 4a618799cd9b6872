/*
 * Runnable that loads the JSON profile stored under profileKey through ProfileProviderUtils and
 * parses it into a SelbeVioConfig. When the profile's anrPkgName equals the package given to the
 * constructor, it clears that name and the log flag. It then writes the changed JSON back under
 * the same key and also caches it in the common preferences. When the names differ, the stored
 * profile is left unchanged.
 */
package app.selbevio;

import android.content.Context;
import android.text.TextUtils;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class AnrExtUpdateTask implements Runnable {
    private Context context;
    private String anrPkgName;
    private String profileKey;

    public AnrExtUpdateTask(Context context, String anrPkgName, String profileKey) {
        this.context = context;
        this.profileKey = profileKey;
        this.anrPkgName = anrPkgName;
    }

    @Override
    public void run() {
        CrashLog.debug("AnrExtUpdateTask", "Start update profile: " + profileKey + " from RUS.");
        // A null, empty or missing profile string makes fromJson return null, and the update is
        // skipped; so is a profile string that is not valid JSON.
        SelbeVioConfig selbeVioConfig;
        try {
            selbeVioConfig = new Gson().fromJson(
                    ProfileProviderUtils.queryXmlByFilterName(context, profileKey),
                    SelbeVioConfig.class);
        } catch (JsonParseException e) {
            CrashLog.warn("AnrExtUpdateTask", "Failed to parse profile: " + profileKey + " " + e);
            return;
        }
        // TextUtils.equals also treats two nulls as equal, so a null package here matches a
        // profile whose anrPkgName was parsed as null.
        if (selbeVioConfig != null && TextUtils.equals(anrPkgName, selbeVioConfig.anrPkgName)) {
            selbeVioConfig.anrPkgName = "";
            selbeVioConfig.logFlag = 0;
            // The whole config is reserialized, so every other field keeps the value it was loaded
            // with.
            String updatedJson = new Gson().toJson(selbeVioConfig);
            ProfileProviderUtils.updateXmlByFilterName(context, updatedJson, profileKey);
            // The same JSON is cached under "anr_dump_profile_key". apply() commits the preference
            // write asynchronously.
            CommonUtils.getCommonPrefs(context).edit().putString("anr_dump_profile_key", updatedJson).apply();
            CrashLog.debug("AnrExtUpdateTask", "After update profile, updateJson: " + updatedJson);
        }
    }
}
