/*
 * Drives CrashMonitorService.dump with dumpsys-style arguments and checks each option's effect:
 * printed text, CTA state, stored prefs, the dump timeout, a stored FileUploadCycle row, and work
 * requests that are replaced or enqueued. Work state is read through the await and unique helpers
 * from JalmeNixApplicationTest.
 */
package com.oplus.jalmenix;

import static com.oplus.jalmenix.JalmeNixApplicationTest.await;
import static com.oplus.jalmenix.JalmeNixApplicationTest.unique;
import static org.junit.Assert.*;

import android.provider.Settings;

import androidx.work.WorkInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.crash.util.CommonUtils;
import app.crash.util.DumpUtils;
import app.crash.util.FeatureSwitchHelper;
import com.oplus.jalmenix.model.db.JalmeNixDatabase;

@RunWith(RobolectricTestRunner.class)
public class JalmeNixManagerTest {
    private final JalmeNixApplication app = (JalmeNixApplication) RuntimeEnvironment.getApplication();

    /**
     * Builds and creates a new service on every call, then captures the dump output as text.
     */
    private String dumpsys(String... args) {
        StringWriter text = new StringWriter();
        CrashMonitorService service = Robolectric.buildService(CrashMonitorService.class).create().get();
        service.dump(FileDescriptor.out, new PrintWriter(text, true), args);
        return text.toString();
    }

    @Test
    public void dumpsysOptionsChangeWhatTheirCodeSays() throws Exception {
        assertTrue(dumpsys("--help").startsWith("Usage: dumpsys activity service CrashMonitorService"));
        assertTrue(dumpsys("--nope").startsWith("Unkown command"));
        assertTrue(dumpsys("--region").startsWith("The region mark is "));

        // --cc 1 and --cc 0 turn CTA on and off.
        dumpsys("--cc", "1");
        assertTrue(CommonUtils.isCtaEnabled(app));
        dumpsys("--cc", "0");
        assertFalse(CommonUtils.isCtaEnabled(app));

        dumpsys("--user", "1");
        // --user stores its argument as a string under user_type_dump.
        assertEquals("1", CommonUtils.getCommonPrefs(app).getString("user_type_dump", null));
        dumpsys("--mcet", "5");
        // --mcet takes seconds: 5 becomes a 5000 ms default timeout.
        assertEquals(5000L, DumpUtils.defaultTimeoutMs);

        // These two settings are loaded as switches before --fuc runs.
        Settings.System.putString(app.getContentResolver(), "com.oplus.eap.anr_crash.logfile.switch", "1");
        Settings.System.putString(app.getContentResolver(), "com.oplus.eap.cloud_storage_release_host_v3", "http://127.0.0.1:1");
        FeatureSwitchHelper.getInstance().loadSwitches(app, "full");
        // --fuc 40000 stores an upload-cycle row with status 40000. The row is read on another
        // thread because Room rejects the main thread.
        dumpsys("--fuc", "40000");
        assertEquals(40000, Executors.newSingleThreadExecutor().submit(() ->
                JalmeNixDatabase.getInstance(app).fileUploadCycleDao().getAll().get(0).status).get().intValue());

        // The current ids are kept so the await below can detect that the works were replaced.
        await(() -> unique(app, "periodWorkRequest2") != null && unique(app, "periodWorkRequest_for_upload_cycle") != null);
        WorkInfo cycle = unique(app, "periodWorkRequest_for_upload_cycle");
        WorkInfo periodic = unique(app, "periodWorkRequest2");
        dumpsys("--fucat", "30");
        dumpsys("--repeat", "20");
        dumpsys("--duac");
        dumpsys("--duei");
        // After the options run, both periodic works have new ids and the one-time works 3 and 7
        // exist.
        await(() -> !unique(app, "periodWorkRequest_for_upload_cycle").getId().equals(cycle.getId())
                && !unique(app, "periodWorkRequest2").getId().equals(periodic.getId())
                && unique(app, "oneTimeWorkRequest3") != null && unique(app, "oneTimeWorkRequest7") != null);
    }
}
