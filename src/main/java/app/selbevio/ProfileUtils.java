/*
 * Loads and stores ANR-related profiles kept in shared preferences, in a file under the app
 * directory, and in raw resources. Each loader prefers stored json, falls back to a raw resource,
 * and then to a newly constructed default. When CrashLog is enabled, a null result throws
 * JsonParseException instead of falling back. The two update methods accept a profile only if its
 * version is greater than the currently loaded one; they then persist it and push a json snapshot
 * to updateANRDumpState through shared memory. updateAnrDumpProfile also drives
 * updateAnrExtProfile, saveEnhanceEntry and the third-exception-report keys, so all stored keys
 * are refreshed from one profile.
 */
package app.selbevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import app.typetoken.TypeToken;
import com.oplus.jalmenix.R;
import com.oplus.jalmenix.compat.OplusActivityManagerWrapper;

import app.crash.util.CommonUtils;
import app.crash.util.CrashLog;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;
import app.crash.util.UserTypeUtils;

import app.crash.util.AppDirUtil;

import diagnostics.model.ThirdExceptionReport;

import jalmenix.manager.AnrExtManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to read or save profiles.
 */
public class ProfileUtils {
    private static final String PROFILE_TAG = "ProfileUtils";
    private static final String ANR_EXT_PROFILE_KEY = "anr_ext_pref_key";
    private static final String ANR_LOG_ENHANCE_PROFILE_KEY = "anr_log_enhance_profile_pref_key";
    private static final String ANR_DUMPSTATE_PROFILE_KEY = "anr_dump_profile_key";
    private static final String THIRD_EXCEPTION_REPORT_KEY = "third_exception_report_key";
    private static final String THIRD_EXCEPTION_REPORT_APP_LIST = "third_exception_report_app_list";
    private static final String SYS_ANR_DUMPSTATE_PROFILE = "sys_anr_dumpstate_profile";
    private static final String AB_CONFIG_PROFILE_NAME = "beta_ab_config_profile.txt";


    /**
     * Reads one per-process entry from the ANR prefs. An empty key returns a fresh default entry.
     * A key that was never saved reads as "", which Gson parses to null, so callers must handle
     * null, as getEntryTimestamp does.
     */
    public static AnrLogEnhanceProfile loadEntry(String key, Context context) {
        AnrLogEnhanceProfile entry = new AnrLogEnhanceProfile();
        if (TextUtils.isEmpty(key)) {
            return entry;
        }
        String jsonStr = CommonUtils.getAnrPrefs(context).getString(key, "");
        entry = new Gson().fromJson(jsonStr, AnrLogEnhanceProfile.class);
        return entry;
    }

    /**
     * Looks up the entry saved by saveEnhanceEntry and returns its dumpLogType. It returns -1 when
     * either name is empty or no entry is stored.
     */
    public static long getEntryTimestamp(String packagename, String processname, Context context) {
        if (TextUtils.isEmpty(packagename) || TextUtils.isEmpty(processname)) {
            return -1;
        }
        // The key is the two names joined with no separator, e.g. "com.app" + "com.app:remote"
        // gives "com.appcom.app:remote", the same form saveEnhanceEntry builds.
        String id = packagename + processname;
        AnrLogEnhanceProfile entry = loadEntry(id, context);
        if (entry == null) {
            return -1;
        }

        return entry.dumpLogType;
    }

    /**
     * The stored value is a json object whose ANR_EXT_PROFILE_KEY member is an array of strings,
     * each string a Gson-serialized AnrExtProfile. The result is keyed by anrPkgName, so a later
     * element with the same package replaces an earlier one.
     */
    public static Map<String, AnrExtProfile> loadAnrExtProfiles(Context context) {
        final SharedPreferences prefs = CommonUtils.getCommonPrefs(context);
        String jsonStr = prefs.getString(ANR_EXT_PROFILE_KEY, "");
        Map<String, AnrExtProfile> anrExtProfiles = new HashMap<>();
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // getJSONArray throws JSONException if the member is missing. The catch below then
                // keeps whatever entries were parsed up to that point.
                JSONArray profilesJson = jsonObject.getJSONArray(ANR_EXT_PROFILE_KEY);
                final int count = profilesJson.length();
                for (int i = 0; i < count; i++) {
                    AnrExtProfile extProfile = new Gson().fromJson(profilesJson.getString(i), AnrExtProfile.class);
                    if (extProfile != null) {
                        String anrPkgName = extProfile.anrPkgName;
                        long logFlag = extProfile.logFlag;
                        // Entries with no package or a zero logFlag are dropped, the same rule
                        // updateAnrDumpProfile applies before it stores an ext profile.
                        if (TextUtils.isEmpty(anrPkgName) || logFlag == 0) {
                            continue;
                        }
                        anrExtProfiles.put(extProfile.anrPkgName, extProfile);
                    }
                }
            } catch (JSONException e) {
                CrashLog.warn(PROFILE_TAG, "array JSONException failed!" + e);
            }
        }

        // Reached when nothing is stored, when parsing failed before any entry, or when every
        // stored entry was filtered out. The raw profile's single package/flag pair is then used
        // under the same non-empty, non-zero rule.
        if (anrExtProfiles.isEmpty()) {
            CrashLog.warn(PROFILE_TAG, "Failed to read anr ext profile, use the default profile. ");
            //read default ext anr profile
            SelbeVioConfig defaultProfile = loadRawProfile(context, SelbeVioConfig.class, R.raw.profile);
            if (defaultProfile != null) {
                String anrPkgName = defaultProfile.anrPkgName;
                long logFlag = defaultProfile.logFlag;
                if (!TextUtils.isEmpty(anrPkgName) && logFlag != 0) {
                    final AnrExtProfile profile = new AnrExtProfile(anrPkgName, logFlag);
                    anrExtProfiles.put(profile.anrPkgName, profile);
                }
            }
        }
        return anrExtProfiles;
    }

    /**
     * Read list of {@link AnrLogEnhanceProfile} from preferences, or from the raw profile when
     * nothing has been stored yet.
     *
     * @param context current valid application context for internal call.
     * @return list of {@link AnrLogEnhanceProfile}.
     */
    public static List<AnrLogEnhanceProfile> loadAnrLogEnhanceProfile(Context context) {
        String logEnhanceJson = CommonUtils.getCommonPrefs(context).getString(ANR_LOG_ENHANCE_PROFILE_KEY, "");
        List<AnrLogEnhanceProfile> profileList = null;
        // Unlike loadAnrDumpProfile, there is no try here, so a Gson parse exception from
        // malformed stored json propagates to the caller.
        if (!TextUtils.isEmpty(logEnhanceJson)) {
            Type type = new TypeToken<List<AnrLogEnhanceProfile>>() {
            }.getType();
            profileList = new Gson().fromJson(logEnhanceJson, type);
        } else {
            SelbeVioConfig defaultProfile = loadRawProfile(context, SelbeVioConfig.class, R.raw.profile);
            if (defaultProfile != null) {
                profileList = defaultProfile.getAnrLogEnhanceProfiles();
            }
        }
        // profileList is null when the stored json parses to null, when the raw profile is null,
        // or when its list getter returns null. With CrashLog enabled the failure is raised;
        // otherwise the list of a new SelbeVioConfig is used.
        if (profileList == null) {
            if (CrashLog.isEnabled()) {
                throw new JsonParseException("Failed to read anrLogEnhanceProfile, json is at EOF.");
            }
            CrashLog.warn(PROFILE_TAG, "Failed to read anr anrLogEnhanceProfile profile, use the init profile.");
            profileList = new SelbeVioConfig().getAnrLogEnhanceProfiles();
        }
        return profileList;
    }

    /**
     * Parses a raw resource as UTF-8 json into the given class, and closes the stream.
     */
    public static <T> T loadRawProfile(Context context, Class<T> classOfT, int rawId) {
        Resources resources = context.getResources();
        // openRawResource throws Resources.NotFoundException for an unknown id before the try is
        // entered, so that case has no stream to close.
        InputStream inputStream = resources.openRawResource(rawId);
        try {
            return new Gson().fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), classOfT);
        } finally {
            // Closing the underlying stream in finally covers both a successful parse and a Gson
            // exception. The reader wraps this same stream.
            CommonUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Read the anr dumpstate profile stored by RUS, or the initial json file when nothing has
     * been stored yet.
     *
     * @param context current valid application context for internal call.
     * @return A {@link SelbeVioConfig} object which is read from json.
     */
    public static SelbeVioConfig loadAnrDumpProfile(Context context) {
        final SharedPreferences prefs = CommonUtils.getCommonPrefs(context);
        // Holds the full dumpstate profile json that updateAnrDumpProfile writes; it is empty
        // until the first accepted update.
        String jsonStr = prefs.getString(ANR_DUMPSTATE_PROFILE_KEY, "");
        SelbeVioConfig profile = null;

        // The try covers both the stored json and the raw resource. Malformed json from either
        // source is logged and leaves profile null, which the block below handles.
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                profile = new Gson().fromJson(jsonStr, SelbeVioConfig.class);
            } else {
                profile = loadRawProfile(context, SelbeVioConfig.class, R.raw.profile);
            }
        } catch (JsonParseException e) {
            CrashLog.warn(PROFILE_TAG, "profile JsonParseException failed!" + e);
        }

        // Example: on a build with CrashLog enabled, a corrupt stored value ends in a thrown
        // JsonParseException. Otherwise the caller gets a default SelbeVioConfig, and its version
        // is what updateAnrDumpProfile compares against.
        if (profile == null) {
            if (CrashLog.isEnabled()) {
                throw new JsonParseException("Failed to read profile, json is at EOF.");
            }
            CrashLog.warn(PROFILE_TAG, "Failed to read anr dumpstate profile, use the init profile.");
            profile = new SelbeVioConfig();
        }

        return profile;
    }

    /**
     * Read the ab config profile from the app directory, or the initial json file when the
     * file is missing or empty.
     *
     * @param context current valid application context for internal call.
     * @return A {@link ModuleProfile} object which is read from json.
     */
    public static ModuleProfile loadAbConfigProfile(Context context) {
        // Reads the file that updateAbConfigProfile writes under the app directory; empty content
        // selects the raw profile_data resource instead.
        String jsonStr = FileUtils2.readFileToString(new File(AppDirUtil.getAppDir(context),
                AB_CONFIG_PROFILE_NAME));
        ModuleProfile profile = null;

        // As in loadAnrDumpProfile, parse failures from either source are caught and turned into
        // the null handling below.
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                profile = new Gson().fromJson(jsonStr, ModuleProfile.class);
            } else {
                profile = loadRawProfile(context, ModuleProfile.class, R.raw.profile_data);
            }
        } catch (JsonParseException e) {
            CrashLog.warn(PROFILE_TAG, "profile_data JsonParseException failed!" + e);
        }

        if (profile == null) {
            if (CrashLog.isEnabled()) {
                throw new JsonParseException("Failed to read profile, json is at EOF.");
            }
            CrashLog.warn(PROFILE_TAG, "Failed to read profile_data, use the init profile.");
            profile = new ModuleProfile();
        }

        return profile;
    }


    public static boolean isThirdExceptionReportEnabled(Context context) {
        // Defaults to true until updateAnrDumpProfile writes the profile's thirdExceptionReport
        // flag.
        return CommonUtils.getCommonPrefs(context).getBoolean(THIRD_EXCEPTION_REPORT_KEY, true);
    }

    /**
     * Follows the same three-step fallback as loadAnrLogEnhanceProfile. Stored json is parsed
     * without a catch, and a null list either throws when CrashLog is enabled or becomes the list
     * of a new SelbeVioConfig.
     */
    public static List<ThirdExceptionReport> loadThirdExceptionReportApps(Context context) {
        String thirdReportJson = CommonUtils.getCommonPrefs(context).getString(THIRD_EXCEPTION_REPORT_APP_LIST, "");
        List<ThirdExceptionReport> excludeApps = null;
        if (!TextUtils.isEmpty(thirdReportJson)) {
            Type type = new TypeToken<List<ThirdExceptionReport>>() {
            }.getType();
            excludeApps = new Gson().fromJson(thirdReportJson, type);
        } else {
            SelbeVioConfig defaultProfile = loadRawProfile(context, SelbeVioConfig.class, R.raw.profile);
            if (defaultProfile != null) {
                excludeApps = defaultProfile.getThirdExceptionReportInfos();
            }
        }
        if (excludeApps == null) {
            if (CrashLog.isEnabled()) {
                throw new JsonParseException("Failed to read ThirdExceptionReportInfo, json is at EOF.");
            }
            CrashLog.warn(PROFILE_TAG, "Failed to read ThirdExceptionReportInfo, use the init profile.");
            excludeApps = new SelbeVioConfig().getThirdExceptionReportInfos();
        }
        return excludeApps;
    }

    /**
     * Dump stored {@link  AnrExtProfile} to SharedPreferences.
     *
     * @param context    current valid application context for internal call.
     * @param anrPkgName the pkg to be updated.
     * @param extProfile map of {@link  AnrExtProfile} to be saved.
     */
    public static void releaseAnrExtProfile(Context context, String anrPkgName, Map<String, AnrExtProfile> extProfile) {
        // Replaces the whole stored ext-profile value with every value in the map; the map keys
        // are not written. The layout matches what loadAnrExtProfiles reads. An AnrExtUpdateTask
        // is then dispatched with the package name and the dumpstate profile name.
        try {
            JSONObject updateJobj = new JSONObject();
            JSONArray updateAnrExts = new JSONArray();

            for (Map.Entry<String, AnrExtProfile> entry : extProfile.entrySet()) {
                AnrExtProfile updateAnr = entry.getValue();
                // Each element is put as a json string rather than a nested object, which is the
                // form loadAnrExtProfiles reads back with getString.
                updateAnrExts.put(new Gson().toJson(updateAnr));
            }

            updateJobj.put(ANR_EXT_PROFILE_KEY, updateAnrExts);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            // If a JSONException is thrown before this point, neither the write nor the dispatch
            // happens.
            CommonUtils.getCommonPrefs(context).edit().putString(ANR_EXT_PROFILE_KEY, updateJobj.toString()).apply();

            // Send out updating msg.
            TaskDispatcher.dispatch(new AnrExtUpdateTask(context, anrPkgName, SYS_ANR_DUMPSTATE_PROFILE));

        } catch (JSONException e) {
            CrashLog.warn(PROFILE_TAG, "releaseAnrExtProfile JSONException failed! " + e);
        }
    }

    /***
     *use rus update ab config profile_data
     */
    public static void updateAbConfigProfile(Context context, ModuleProfile abConfigProfile) {
        // Accepts an AB config only if its version is newer. It then applies the user type, writes
        // the profile file, and pushes the AbTestConfig json to updateANRDumpState.
        // loadAbConfigProfile can itself throw when CrashLog is enabled and nothing readable
        // exists.
        CrashLog.info(PROFILE_TAG, "RUS updateAbConfigProfile");
        ModuleProfile oldAbConfigProfile = loadAbConfigProfile(context);
        // if update version <= current version, return
        if (abConfigProfile.version <= oldAbConfigProfile.version) {
            final String msg = "The state profile_data version(RUS):" + abConfigProfile.version + " is not larger than" +
                    " current profile version:" + oldAbConfigProfile.version;
            if (CrashLog.isEnabled()) {
                // The toast is posted to the main executor because this method can run off the
                // main thread; it is shown only when CrashLog is enabled.
                context.getMainExecutor().execute(() -> android.widget.Toast.makeText(context, msg,
                        android.widget.Toast.LENGTH_LONG).show());
            }
            CrashLog.warn(PROFILE_TAG, msg);
            return;
        }
        // only user types in (3, 6] are applied
        final int userType = abConfigProfile.userType;
        // Only when userTypeSwitch is 1 and userType is 4, 5 or 6 is the user type changed. For
        // example, 3 or 7 is ignored while the rest of the update still proceeds.
        if (abConfigProfile.userTypeSwitch == 1 && userType > 3
                && userType <= 6) {
            UserTypeUtils.setUserType(abConfigProfile.userType);
            CrashLog.info(PROFILE_TAG, "set user type:" + abConfigProfile.userType);
        }

        String json = new Gson().toJson(abConfigProfile);
        try {
            File dir = AppDirUtil.getAppDir(context);
            // mkdir creates only the last directory level. An IOException from creating or writing
            // the file is logged, and the update still continues to the push below.
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dir, AB_CONFIG_PROFILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileUtils2.writeStringToFile(json, file);
        } catch (IOException e) {
            CrashLog.warnWithTag(PROFILE_TAG, "failed to create ab config file!", e.getMessage());
        }

        try {

            // The pushed payload is AbTestConfig's json, built from the profile's own toJson, not
            // the Gson form written to the file. Reflection failures from the wrapper are logged;
            // the file is already written at that point.
            AbTestConfig abConfig = new AbTestConfig(abConfigProfile.toJson());
            OplusActivityManagerWrapper.getInstance().updateANRDumpState(
                    CommonUtils.createSharedMemory(abConfig.toJson()));

        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
            CrashLog.warn(PROFILE_TAG, "RUS updateAbConfigProfile failed! " + e);
        }
    }

    /**
     * Updating params for {@link AnrExtProfile}.
     *
     * @param profile the target {@link AnrExtProfile} to be updated.
     */
    public static void updateAnrExtProfile(Context context, AnrExtProfile profile) {
        // Merges one ext profile into the stored array: every stored entry whose anrPkgName
        // matches gets the new logFlag, and the profile is appended when none matches. Example:
        // stored [{a,1},{b,2}] with update {b,4} gives [{a,1},{b,4}], while update {c,3} gives
        // [{a,1},{b,2},{c,3}]. The result is saved and passed to AnrExtManager's cache.
        final SharedPreferences prefs = CommonUtils.getCommonPrefs(context);
        String oldJsonStr = prefs.getString(ANR_EXT_PROFILE_KEY, "");
        try {
            Map<String, AnrExtProfile> anrExtProfiles = new HashMap<>();
            JSONObject oldJsonObj;
            if (TextUtils.isEmpty(oldJsonStr)) {
                oldJsonObj = new JSONObject();
            } else {
                oldJsonObj = new JSONObject(oldJsonStr);
            }
            Gson gson = new Gson();
            String jsonProfile = gson.toJson(profile);
            if (oldJsonObj.has(ANR_EXT_PROFILE_KEY)) {
                JSONArray anrExtProfilesJson = oldJsonObj.getJSONArray(ANR_EXT_PROFILE_KEY);
                boolean needUpdate = false;
                JSONArray newAnrExtProfilesJson = new JSONArray();
                final int count = anrExtProfilesJson.length();
                for (int i = 0; i < count; i++) {
                    // Elements that Gson parses to null are left out of both the rewritten array
                    // and the cache map.
                    AnrExtProfile oldProfile = gson.fromJson(anrExtProfilesJson.getString(i), AnrExtProfile.class);
                    if (oldProfile != null) {
                        if (TextUtils.equals(oldProfile.anrPkgName, profile.anrPkgName)) {
                            oldProfile.logFlag = profile.logFlag;
                            needUpdate = true;
                        }
                        // Kept entries are re-serialized with AnrExtProfile's own toJson, while an
                        // appended new entry uses the Gson string built above.
                        newAnrExtProfilesJson.put(oldProfile.toJson());
                        anrExtProfiles.put(oldProfile.anrPkgName, oldProfile);
                    }
                }
                if (!needUpdate) {
                    newAnrExtProfilesJson.put(jsonProfile);
                    anrExtProfiles.put(profile.anrPkgName, profile);
                }
                // Removing the old array before putting the new one leaves exactly one array under
                // the key.
                oldJsonObj.remove(ANR_EXT_PROFILE_KEY);
                oldJsonObj.put(ANR_EXT_PROFILE_KEY, newAnrExtProfilesJson);
            } else {
                JSONArray newAnrExtProfiles = new JSONArray();
                newAnrExtProfiles.put(jsonProfile);
                anrExtProfiles.put(profile.anrPkgName, profile);
                oldJsonObj.put(ANR_EXT_PROFILE_KEY, newAnrExtProfiles);
            }
            CrashLog.warn(PROFILE_TAG, "RUS updateAnrExtProfile new data: " + oldJsonObj.toString());
            CommonUtils.getCommonPrefs(context).edit().putString(ANR_EXT_PROFILE_KEY, oldJsonObj.toString()).apply();
            // The cache receives the same set of profiles that was just written, keyed by package
            // name. Unlike loadAnrExtProfiles, no empty-name or zero-flag filter is applied here.
            AnrExtManager.getInstance().updateCache(anrExtProfiles);
        } catch (JSONException e) {
            CrashLog.warn(PROFILE_TAG, "RUS updateAnrExtProfile failed! " + e);
        }
    }

    /**
     * Stores or removes one enhance entry in the ANR prefs, keyed for lookup by getEntryTimestamp.
     */
    public static void saveEnhanceEntry(Context context, AnrLogEnhanceProfile entry) {
        String enhanceProfileJson = new Gson().toJson(entry);

        // The key is anrPackage then anrProcess, matching getEntryTimestamp's package + process key.
        String packageName = entry.anrPackage;
        String processName = entry.anrProcess;
        long timestamp = entry.dumpLogType;
        String key = packageName + processName;
        // Java renders a null name as "null", so the key is empty only when both names are empty
        // strings.
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = CommonUtils.getAnrPrefs(context).edit();
            // A dumpLogType of 0 or less deletes the entry, so getEntryTimestamp returns -1 for
            // that package/process afterwards.
            if (timestamp <= 0) {
                editor.remove(key).apply();
            } else {
                editor.putString(key, enhanceProfileJson).apply();
            }
        }
    }


    /***
     * use rus update dumpstate profile
     *
     */
    public static void updateAnrDumpProfile(Context context, SelbeVioConfig profile) {
        // Applies a new dumpstate profile in a fixed order: version gate, save the json, push the
        // snapshot, update the ext profile, store the third-exception settings, set the feature
        // switch, then store the enhance profiles.
        SelbeVioConfig oldProfile = loadAnrDumpProfile(context);
        if (profile.version <= oldProfile.version) {
            final String msg = "The dumpstate profile version(RUS):" + profile.version + " is not larger than" +
                    " current profile version:" + oldProfile.version;
            if (CrashLog.isEnabled()) {
                context.getMainExecutor().execute(() -> android.widget.Toast.makeText(context, msg,
                        android.widget.Toast.LENGTH_LONG).show());
            }
            CrashLog.warn(PROFILE_TAG, msg);
            return;
        }
        Gson gson = new Gson();
        String json = gson.toJson(profile);
        // Saved before the push, so loadAnrDumpProfile reports the new version even if
        // updateANRDumpState fails below.
        CommonUtils.getCommonPrefs(context).edit().putString(ANR_DUMPSTATE_PROFILE_KEY, json).apply();

        try {
            // The activity manager receives profile.toSnapshot() as json, not the full Gson form
            // stored in prefs.
            OplusActivityManagerWrapper.getInstance().updateANRDumpState(
                    CommonUtils.createSharedMemory(profile.toSnapshot().toJson()));

        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException e) {
            CrashLog.warn(PROFILE_TAG, "RUS updateANRDumpState failed! " + e);
        }
        String anrPkgName = profile.anrPkgName;
        long logFlag = profile.logFlag;
        // Uses the same non-empty package, non-zero flag rule as loadAnrExtProfiles before merging
        // the pair into the stored ext profiles.
        if (!TextUtils.isEmpty(anrPkgName) && logFlag != 0) {
            updateAnrExtProfile(context, new AnrExtProfile(anrPkgName, logFlag));
        }
        final boolean thirdExceptionReport = profile.thirdExceptionReport;
        // These two keys back isThirdExceptionReportEnabled and loadThirdExceptionReportApps, and
        // both are overwritten on every accepted update.
        CommonUtils.getCommonPrefs(context).edit().putBoolean(THIRD_EXCEPTION_REPORT_KEY, thirdExceptionReport).apply();
        List<ThirdExceptionReport> thirdExceptionReportInfos = profile.getThirdExceptionReportInfos();
        CommonUtils.getCommonPrefs(context).edit().putString(THIRD_EXCEPTION_REPORT_APP_LIST, gson.toJson(thirdExceptionReportInfos)).apply();
        // The feature switch follows the profile's logSwitch on every accepted update, whether or
        // not it changed.
        FeatureSwitchHelper.getInstance().setActive(profile.logSwitch);
        // Enhance profiles change only when the flag is set. The list is stored as a whole, and
        // each entry is also saved under its package+process key; entries with dumpLogType 0 or
        // less are removed. Per-process keys not in the new list are left as they were.
        if (profile.hasAnrLogEnhanceProfile) {
            List<AnrLogEnhanceProfile> anrLogEnhanceProfiles = profile.getAnrLogEnhanceProfiles();

            CommonUtils.getCommonPrefs(context).edit().putString(ANR_LOG_ENHANCE_PROFILE_KEY,
                    gson.toJson(anrLogEnhanceProfiles)).apply();

            for (AnrLogEnhanceProfile entry : anrLogEnhanceProfiles) {
                saveEnhanceEntry(context, entry);
            }
        }
    }

}
