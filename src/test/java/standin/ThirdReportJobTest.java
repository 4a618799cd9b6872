/*
 * Broadcasts the dumpstate profile, then sends three third-party reports from com.example.app at
 * once, and expects exactly two rows. Each row is an exit_info record whose file name carries
 * reason 13. After the clock moves two seconds, a report whose root package is com.other adds no
 * row. A further report from com.example.app adds the third row.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

/** Third-party reports from a caller in the profile's app list, refused for others and past the rate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ThirdReportJobTest {
    private static final String CALL = "third exceptionpkgname=com.example.app processName=com.example.app exception=13";

    @Test
    public void listedCallerIsCollectedTwiceASecondOthersAreRefused() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("rus", "sys_anr_dumpstate_profile", "stubs/host/examples/dumpstate_profile.json");
        host.idle();
        for (int i = 0; i < 3; i++) {
            // Every call carries the same extras plus its own pid. The host turns digit-only
            // values into int extras, so exception and pid arrive as ints and the package names as
            // strings.
            host.command((CALL + " rootpkgname=com.example.app pid=" + i).split(" "));
        }
        E2e.await(host, () -> E2e.rows(host).size() >= 2);
        // The wait ends as soon as two rows exist, so idling once more gives any third report time
        // to land before the exact count is checked.
        host.idle();
        assertEquals(2, E2e.rows(host).size());
        for (diagnostics.model.AnrRecord row : E2e.rows(host)) {
            assertEquals("exit_info", row.logType);
            assertTrue(new File(row.filePath).getName().startsWith("exit_info_reason_13_"));
        }

        // Two seconds on, the earlier reports no longer count against the rate. The refusal of
        // com.other below therefore comes from its package, not from the rate.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        host.command((CALL + " rootpkgname=com.other pid=5").split(" "));
        host.idle();
        assertEquals(2, E2e.rows(host).size());
        host.command((CALL + " rootpkgname=com.example.app pid=6").split(" "));
        E2e.await(host, () -> E2e.rows(host).size() == 3);
    }
}
