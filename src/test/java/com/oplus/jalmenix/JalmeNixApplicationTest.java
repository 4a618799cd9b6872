/*
 * Starts the manifest's JalmeNixApplication under Robolectric and checks its startup effects:
 * CrashHandler installed as the default uncaught-exception handler, CrashMonitorService started, a
 * DATE_CHANGED receiver registered, and three unique work requests enqueued. await and unique are
 * shared with JalmeNixManagerTest.
 */
package com.oplus.jalmenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.OplusActivityManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class JalmeNixApplicationTest {
    private final JalmeNixApplication app = (JalmeNixApplication) RuntimeEnvironment.getApplication();

    static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), idling the main looper each time
        // so posted tasks run. The final assert fails if the condition is still false.
        for (int i = 0; i < 200 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    static WorkInfo unique(android.content.Context app, String name) throws Exception {
        // Blocks on the WorkManager future and returns the first entry, or null when no work
        // exists under that name.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    @Test
    public void startSchedulesUploadsAndStartsTheMonitorService() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrashMonitorService.class.getName(), started.getComponent().getClassName());
        assertNotNull(OplusActivityManager.getLastAnrDumpState());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_DATE_CHANGED)));
        // The works are enqueued asynchronously, so the test waits for all three names.
        await(() -> unique(app, "periodWorkRequest2") != null && unique(app, "periodWorkRequest6") != null
                && unique(app, "periodWorkRequest_for_upload_cycle") != null);
    }
}
