/*
 * Checks that an uncaught exception on a thread started after boot reaches host.died with its
 * message. It must also yield a java_crash statistics event whose data contains that message.
 */
package standin;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OwnCrashTest {
    @Test
    public void anUncaughtExceptionIsReportedThenHandedToTheRuntime() throws Exception {
        Host host = new Host();
        host.boot();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("own bug");
        });
        thread.start();
        // Joining makes sure the thread has died and its handler has run before the assertions.
        thread.join();
        assertEquals("own bug", host.died.getMessage());
        assertTrue(StatisticsService.received.stream().anyMatch(event -> "java_crash".equals(event.data.get("eventType"))
                && event.data.toString().contains("own bug")));
    }
}
