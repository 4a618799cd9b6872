/*
 * Checks small utility rules in isolation under Robolectric, with each test calling static helpers
 * directly on the test application or on temporary files. The rules covered are a
 * settings-and-usage gate, zip naming and contents, whole-file and JSON reading, backtrace
 * filtering, a rate limiter driven by the looper clock, and reading process and time back out of
 * names. The zip name layout asserted in the second test is the same layout the last test parses
 * back into a process name and a time.
 */
package app.crash.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashUtilRulesTest {

    @Test
    public void ctaGateOpensOnlyWithPermissionAndEnoughUseAndThenStaysOpen() {
        Application app = RuntimeEnvironment.getApplication();
        // With the setting never written and no connections counted, the gate starts closed.
        assertFalse(CommonUtils.isCtaAllowed(app));
        Settings.System.putInt(app.getContentResolver(), "oplus_customize_cta_update_service", 1);
        // The setting alone does not open the gate; the usage count still has to grow.
        assertFalse(CommonUtils.isCtaAllowed(app));
        // Twenty-five increments are enough to pass whatever count isCtaAllowed requires; the
        // exact minimum is not pinned here.
        for (int i = 0; i < 25; i++) {
            CommonUtils.increaseConnectionTimes(app);
        }
        assertTrue(CommonUtils.isCtaAllowed(app));
        // Allowed and enabled are separate answers, so isCtaEnabled still reports false after the
        // gate has opened.
        assertFalse(CommonUtils.isCtaEnabled(app));
        // Writing 0 back to the setting does not close a gate that has already opened, which is
        // the "stays open" part of the test name.
        Settings.System.putInt(app.getContentResolver(), "oplus_customize_cta_update_service", 0);
        assertTrue(CommonUtils.isCtaAllowed(app));
    }

    @Test
    public void zipLogFilesNamesTheZipTypeIdOtaAndTimeAndHoldsTheFiles() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        new FileOutputStream(new File(src, "main.txt")).close();
        File out = Files.createTempDirectory("out").toFile();
        File zip = FileUtils2.zipLogFiles("anr", out, "f00d", src);
        // The name must follow type@id@field@yyyy-MM-dd-HH-mm-ss.zip, for example
        // anr@f00d@x@2024-01-02-03-04-05.zip. The third field may be anything without an @, so its
        // value is not pinned, and the name is passed as the assertion message so a failure prints
        // it.
        assertTrue(zip.getName(), zip.getName().matches("anr@f00d@[^@]*@\\d{4}(-\\d\\d){5}\\.zip"));
        try (ZipFile file = new ZipFile(zip)) {
            assertNotNull(file.getEntry("main.txt"));
        }
    }

    @Test
    public void filesAreReadWholeWithCharactersAcrossReadChunks() throws Exception {
        // The opening quote and 1022 ASCII bytes fill byte offsets 0 to 1022. The two-byte é
        // therefore sits at offsets 1023 and 1024 and straddles a 1024-byte boundary, and the
        // three-byte 中 follows it. A reader that decoded each chunk separately would corrupt them.
        String text = "\"" + "a".repeat(1022) + "\u00e9\u4e2d\"";
        File file = File.createTempFile("utf8", ".json");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        assertEquals(text, FileUtils2.readFileToString(file));
        // The file holds a JSON string literal, so reading it as String.class must return the text
        // without its surrounding quotes.
        assertEquals(text.substring(1, text.length() - 1), FileUtils2.readJsonFile(file, String.class));
    }

    @Test
    public void filterBacktraceKeepsFramesWithoutAddressesOrBuildIds() {
        // Three frames: frame 00 carries a pc offset and a BuildId, and frames 01 and 02 in the
        // same library differ only in their symbol.
        String backtrace = "signal 6\nbacktrace:\n  #00 pc 00000000000abc12  /lib/libc.so (abort+164) (BuildId: 11aa)\n"
                + "  #01 pc 0000000000001234  /lib/x.so (f+8)\n  #02 pc 000000000000beef  /lib/x.so (g+4)\n";
        // Only the pc offset and the BuildId differ here, so equal filtered output shows that both
        // are removed or masked.
        String otherAddresses = backtrace.replace("abc12", "ffff0").replace("11aa", "22bb");
        assertEquals(LogSanitizer.filterBacktrace(backtrace), LogSanitizer.filterBacktrace(otherAddresses));
        // Renaming one symbol from g to h must change the output, so function names survive the
        // filter.
        assertNotEquals(LogSanitizer.filterBacktrace(backtrace), LogSanitizer.filterBacktrace(otherAddresses.replace("(g+4)", "(h+4)")));
        assertFalse(LogSanitizer.filterBacktrace(backtrace).contains("BuildId"));
    }

    @Test
    public void rateLimiterAllowsTwoCallsInOneSecond() {
        // A limiter for two calls per 1000 ms; the third call inside the window is refused.
        RateLimiter limiter = RateLimiter.getInstance(2, 1000L);
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // Advancing the main looper by 1001 ms moves past the window and frees a permit, so the
        // limiter has to read the clock that this call advances rather than wall time.
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
        assertTrue(limiter.tryAcquire());
    }

    @Test
    public void dropBoxNamesAndEntriesGiveProcessAndTime() {
        // The part after the @ is read as epoch milliseconds. A missing @ or a non-numeric suffix
        // gives 0 instead of throwing.
        assertEquals(1700000000123L, DropBoxUtil.parseTimeFromEntry("app_crash@1700000000123"));
        assertEquals(0, DropBoxUtil.parseTimeFromEntry("app_crash"));
        assertEquals(0, DropBoxUtil.parseTimeFromEntry("app_crash@soon"));
        File file = new File("anr@com.x.y@f1@2024-01-02-03-04-05.zip");
        assertEquals("com.x.y", DropBoxUtil.getProcessNameFromFile(file));
        // Formatting the parsed time gives back the stamp in the name, so getTimeFromFile and
        // formatTime agree on the pattern and the time zone.
        assertEquals(DropBoxUtil.formatTime(DropBoxUtil.getTimeFromFile(file)), "2024-01-02-03-04-05");
    }
}
