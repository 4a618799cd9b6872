package jalmenix.manager;

import android.content.Context;

import diagnostics.model.LogCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.selbevio.AnrExtProfile;
import app.selbevio.ProfileUtils;

import app.crash.util.CrashLog;
import app.crash.util.UserTypeUtils;

/**
 * Holds a per-package ANR profile cache and a fixed table of extra log commands keyed by
 * single-bit flags, so a profile's logFlag selects commands by bitmask.
 */
public class AnrExtManager {
    private Context context;
    private Map<String, AnrExtProfile> anrExtCache;
    private static final HashMap<Long, LogCommand> anrExtEntityMap = new HashMap<>();
    /**
     * Read once when the class loads; when true every command in the table is returned regardless
     * of any package profile.
     */
    private static boolean anrExtEnabled = UserTypeUtils.isPreBuild();

    /**
     * Get the AnrExtManager instance.
     * Singleton.
     *
     * @return the AnrExtManager instance
     */
    public static AnrExtManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     *
     * Construct entities for anr_ext save method
     *
     * @param packageName - the package's name.
     * @return A list of entities that should be dumped while app anr happen.
     *         This used for additional saving other anr log.
     */
    public List<LogCommand> getEntities(String packageName) {
        // Never returns null: an empty list means no extra logs for this package.
        List<LogCommand> entities = new ArrayList<>();
        if (anrExtEnabled) {
            // HashMap iteration order is unspecified, so callers get the commands in no fixed
            // order.
            for (long key : anrExtEntityMap.keySet()) {
                CrashLog.debug("AnrExtManager", "ANR_EXT_ENTITY_MAP.get(key) " + anrExtEntityMap.get(key));
                entities.add(anrExtEntityMap.get(key));
            }
            return entities;
        }

        // Throws NullPointerException if init or updateCache has not yet set anrExtCache.
        AnrExtProfile anrExt = anrExtCache.get(packageName);
        // A missing profile or a zero flag selects nothing, so the loop is skipped.
        if (anrExt == null || anrExt.logFlag == 0L) {
            return entities;
        }

        for (long key : anrExtEntityMap.keySet()) {
            // Each key is one bit, so this tests membership. For example, logFlag 40 (32 + 8)
            // selects meminfo and services and skips broadcasts.
            if ((anrExt.logFlag & key) == key) {
                entities.add(anrExtEntityMap.get(key));
            }
        }

        return entities;
    }

    /**
     * Whether any package has an anr_ext profile.
     *
     * @return true if mAnrExtCache is not empty.
     */
    public boolean hasAnrExtPackages() {
        CrashLog.debug("AnrExtManager", "hasAnrExtPackages: " + !anrExtCache.isEmpty());
        return !anrExtCache.isEmpty();
    }

    /**
     * Init method for reload mAnrExtCache
     *
     * @param context the context
     */
    public void init(Context context) {
        // Only the first call loads profiles; later calls keep the first context and cache even if
        // profiles have changed since.
        if (this.context != null) {
            CrashLog.debug("AnrExtManager", "This manager has been initialized! return.");
            return;
        }
        // Keeps the application context so a short-lived caller context is not retained by this
        // singleton.
        this.context = context.getApplicationContext();
        anrExtCache = ProfileUtils.loadAnrExtProfiles(this.context);
        CrashLog.debug("AnrExtManager", "initialized! mAnrExtCache: " + anrExtCache.toString());
    }

    /**
     * Remove a package from mAnrExtCache.
     *
     * @param packageName package that should be removed from mAnrExtCache
     */
    public void removePackage(String packageName) {
        // The removal is applied in memory before the remaining cache is passed on for release.
        anrExtCache.remove(packageName);
        ProfileUtils.releaseAnrExtProfile(context, packageName, anrExtCache);
    }

    /**
     * Replace mAnrExtCache.
     *
     * @param anrExtCache data from ANR_EXT
     */
    public void updateCache(Map<String, AnrExtProfile> anrExtCache) {
        // Stores the caller's map itself, so later changes made by the caller show up here.
        this.anrExtCache = anrExtCache;
        CrashLog.debug("AnrExtManager", "updateAnrExtCache mAnrExtCache: " + this.anrExtCache.toString());
    }

    private static final class SingletonHolder {
        private static final AnrExtManager INSTANCE = new AnrExtManager();
    }

    static {
        // Keys match each command's own id and are distinct powers of two, so any set of them can
        // be packed into one logFlag.
        anrExtEntityMap.put(2L,
                new LogCommand(2L, "dumpsys activity -p %s broadcasts", 1,
                        "broadcasts_dumpsys.txt"));
        anrExtEntityMap.put(8L,
                new LogCommand(8L, "dumpsys activity -p %s services", 1,
                        "services_dumpsys.txt"));
        anrExtEntityMap.put(32L,
                new LogCommand(32L, "cat /proc/meminfo", 2, "anr_meminfo.txt"));
        anrExtEntityMap.put(256L,
                new LogCommand(256L, "dumpsys  SurfaceFlinger", 2,
                        "SurfaceFlinger.txt"));
        anrExtEntityMap.put(512L,
                new LogCommand(512L, "dumpsys window", 2, "window.txt"));
    }
}
