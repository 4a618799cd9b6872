/*
 * Checks when CrashMonitorService reloads the ANR dump profile. A broadcast first loads version 2.
 * The provider row is then rewritten to version 5 without any broadcast. A service start with the
 * stored query time one hour back must keep version 2. A start with the query time two days back
 * must load version 5 and write a query time no earlier than the first.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.crash.util.CommonUtils;
import app.selbevio.ProfileProviderUtils;
import app.selbevio.ProfileUtils;
import com.oplus.jalmenix.CrashMonitorService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The profiles come by broadcast, and at service start only when the last query is over a day old. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ProfilesAtStartJobTest {
    private static final String DUMP = "sys_anr_dumpstate_profile";

    @Test
    public void serviceStartLoadsTheRowOnlyAfterADay() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("rus", DUMP, "stubs/host/examples/dumpstate_profile.json");
        host.idle();
        assertEquals(2, ProfileUtils.loadAnrDumpProfile(host.app).version);

        String json = new String(Files.readAllBytes(Paths.get("stubs/host/examples/dumpstate_profile.json")));
        // This call sends no broadcast, so only a service start can pick up version 5; the 1 is
        // the count of rows changed.
        assertEquals(1, ProfileProviderUtils.updateXmlByFilterName(host.app, json.replace("\"version\":2", "\"version\":5"), DUMP));
        SharedPreferences prefs = CommonUtils.getCommonPrefs(host.app);
        long queried = prefs.getLong("query_rus_timestamp", 0);
        // The query time is set one hour before the one the broadcast stored, so the last query
        // stays under a day old.
        prefs.edit().putLong("query_rus_timestamp", queried - 3600_000L).commit();
        Robolectric.buildService(CrashMonitorService.class).create();
        host.idle();
        assertEquals(2, ProfileUtils.loadAnrDumpProfile(host.app).version);

        // This time the query is set 2 × 86,400,000 ms back, which is two days, past the one-day
        // limit the test name gives.
        prefs.edit().putLong("query_rus_timestamp", queried - 2 * 86400_000L).commit();
        Robolectric.buildService(CrashMonitorService.class).create();
        host.idle();
        assertEquals(5, ProfileUtils.loadAnrDumpProfile(host.app).version);
        assertTrue(prefs.getLong("query_rus_timestamp", 0) >= queried);
    }
}
