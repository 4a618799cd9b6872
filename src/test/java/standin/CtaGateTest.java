/*
 * Checks the CTA gate. dumpsys --cc 0 leaves isCtaAllowed true. --cc 1 makes it false and
 * registers exactly one network callback. With the settings flag at 1, isCtaEnabled stays true
 * through 25 reported connections, then turns false and the callback is removed.
 */
package standin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.provider.Settings;

import app.crash.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CtaGateTest {
    @Test
    public void ccOneClosesTheGateAndTheCheckOpensItAfterEnoughConnections() throws Exception {
        Host host = new Host();
        host.boot();
        host.command("dumpsys", "--cc", "0");
        assertTrue(CommonUtils.isCtaAllowed(host.app));
        host.command("dumpsys", "--cc", "1");
        assertFalse(CommonUtils.isCtaAllowed(host.app));
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // The count is checked as exactly 1, so a second registration would fail the test.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        Settings.System.putInt(host.app.getContentResolver(), "oplus_customize_cta_update_service", 1);
        // Each round checks that the gate is still enabled, then reports one available network;
        // after the 25th report the check fails.
        for (int i = 0; i < 25; i++) {
            assertTrue(CommonUtils.isCtaEnabled(host.app));
            shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(connectivity.getActiveNetwork());
        }
        assertFalse(CommonUtils.isCtaEnabled(host.app));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
