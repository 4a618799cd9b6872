/*
 * Robolectric tests of ExitInfoParseTask on three sample entries: an ANR, a Java crash and a
 * native tombstone. Each entry is parsed on the TaskDispatcher with the statistics switch on, then
 * checked through shared helpers for the common fields, the per-package process list and the ANR
 * or crash info. Further tests cover id stability, tombstone variants, gzip input, the switch
 * turned off and AnrFilter's reason resolution.
 */
package app.crash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import app.anr.AnrFilter;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;
import app.crash.util.TimeZoneUtils;
import app.crypto.StringCrypto;
import diagnostics.model.ExceptionInfoEntity;
import diagnostics.model.ProcessInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ExitInfoParseTaskTest {
    /**
     * Has two Package lines, so parsing yields two process entries that share the process name,
     * the foreground flag and the activity.
     */
    static final String ANR = "Dropbox: data_app_anr@1700000000000\nProcess: com.example.app\nPID: 4321\n"
        + "Package: com.example.app v12 (1.2)\nPackage: com.example.lib v3 (0.3)\nForeground: Yes\n"
        + "Activity: com.example.app/.MainActivity\nSubject: Input dispatching timed out (key event)\n\n"
        + "----- pid 4321 -----\n\"main\" prio=5 tid=1 Sleeping\n  | group=\"main\"\n  | sysTid=4321 nice=-10\n"
        + "  at java.lang.Thread.sleep(Native Method)\n  at com.example.app.Main.onClick(Main.java:10)\n";
    /**
     * Has no Activity line, and its exception line follows the blank line, with tab-indented
     * frames after it.
     */
    static final String CRASH = "Dropbox: data_app_crash@1700000000001\nProcess: com.example.app\nPID: 4321\n"
        + "Package: com.example.app v12 (1.2)\nForeground: No\n\njava.lang.ArithmeticException: divide by zero\n"
        + "\tat com.example.app.Main.calc(Main.java:83)\n\tat com.example.app.Main.onClick(Main.java:27)\n";
    /**
     * The package appears only as the name between >>> and <<<, and the tombstone test expects its
     * version and label from the installed package.
     */
    static final String TOMBSTONE = "Dropbox: SYSTEM_TOMBSTONE@1700000000002\n*** *** *** ***\n"
        + "pid: 4321, tid: 4321, name: example  >>> com.example.app <<<\n"
        + "signal 6 (SIGABRT), code -1 (SI_QUEUE), fault addr --------\nAbort message: 'bad state'\n\n"
        + "backtrace:\n      #00 pc 000c9a98  /system/lib/libc.so (abort+48)\n      #01 pc 00012861  /lib/libx.so\n";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test starts with the switch on, and statisticsSwitchOffParsesNothing turns it off
     * itself.
     */
    @Before
    public void switchOn() {
        statistics("1");
    }

    private void statistics(String value) {
        // Writes the switch to Settings.System and reloads the feature switches, so the next parse
        // sees the new value.
        Settings.System.putString(context.getContentResolver(), "com.oplus.eap.anr_crash.statistics.switch", value);
        FeatureSwitchHelper.getInstance().loadSwitches(context, "full");
    }

    private ExceptionInfoEntity parse(String text, String type) throws Exception {
        // Each parse gets a random file id and the fixed time 7, which common checks, and get()
        // blocks until the task has run.
        return TaskDispatcher.submit(new ExitInfoParseTask(context, FileUtils2.generateRandomId(), text, type, 7L)).get();
    }

    private static void app(ProcessInfo process, String pkg, String versionName, long versionCode, String appName,
            boolean foreground, String component) {
        // Every sample runs in com.example.app, so the process name is fixed here and not passed
        // in.
        assertEquals("com.example.app", process.processName);
        assertEquals(pkg, process.packageName);
        assertEquals(versionName, process.versionName);
        assertEquals(versionCode, process.versionCode);
        assertEquals(appName, process.appName);
        assertEquals(foreground, process.isForeground);
        assertEquals(component, process.componentName);
    }

    private static void common(ExceptionInfoEntity info, String type) {
        assertEquals(type, info.eventType);
        assertEquals(7L, info.time);
        assertEquals(TimeZoneUtils.getTimeZoneName(), info.timeZone);
        assertNotNull(info.fileId);
        // The id must equal the digest of the entity's built content and must be exactly 64
        // lowercase hex digits.
        assertEquals(StringCrypto.digest(info.buildContent()), info.id);
        assertTrue(info.id.matches("[0-9a-f]{64}"));
    }

    @Test
    public void anrTextFillsProcessesAndAnrInfo() throws Exception {
        ExceptionInfoEntity info = parse(ANR, "anr");
        common(info, "anr");
        assertEquals(2, info.appInfoList.size());
        // No package is installed in this test, so appName is expected null. The second Package
        // line gets the same foreground flag and component as the first.
        app(info.appInfoList.get(0), "com.example.app", "1.2", 12, null, true, "com.example.app/.MainActivity");
        app(info.appInfoList.get(1), "com.example.lib", "0.3", 3, null, true, "com.example.app/.MainActivity");
        assertEquals("Input dispatching timed out (key event)", info.anrInfo.message);
        // The reason comes from the Subject text, where "Input dispatching timed out" becomes
        // "Input Dispatching Timeout".
        assertEquals("Input Dispatching Timeout", info.anrInfo.reason);
        // The expected stack is the two "at" lines with their indent removed, each ending in a
        // newline. The thread and group lines above them are not part of it.
        assertEquals("at java.lang.Thread.sleep(Native Method)\nat com.example.app.Main.onClick(Main.java:10)\n",
            info.anrInfo.stackTrace);
        assertNull(info.crashInfo);
    }

    @Test
    public void javaCrashTextFillsCrashInfo() throws Exception {
        ExceptionInfoEntity info = parse(CRASH, "java_crash");
        common(info, "java_crash");
        assertEquals(1, info.appInfoList.size());
        // "Foreground: No" gives false, and with no Activity line the component is null.
        app(info.appInfoList.get(0), "com.example.app", "1.2", 12, null, false, null);
        // The line after the blank line splits at ": " into the exception class name and the
        // message.
        assertEquals("java.lang.ArithmeticException", info.crashInfo.exceptionClassName);
        assertEquals("divide by zero", info.crashInfo.message);
        assertEquals("at com.example.app.Main.calc(Main.java:83)\nat com.example.app.Main.onClick(Main.java:27)\n",
            info.crashInfo.stackTrace);
        assertNull(info.anrInfo);
    }

    @Test
    public void tombstoneFillsSignalCauseBacktraceAndInstalledVersion() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.app";
        packageInfo.versionName = "2.0";
        packageInfo.setLongVersionCode(20);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageInfo.packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = "Example";
        // Installing the package makes the tombstone entry take version 2.0, code 20 and label
        // Example from the package manager.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ExceptionInfoEntity info = parse(TOMBSTONE, "native_crash");
        common(info, "native_crash");
        assertEquals(1, info.appInfoList.size());
        app(info.appInfoList.get(0), "com.example.app", "2.0", 20, "Example", false, null);
        // The class name is the signal text before the first comma, and the message is the abort
        // message with its quotes kept.
        assertEquals("signal 6 (SIGABRT)", info.crashInfo.exceptionClassName);
        assertEquals("'bad state'", info.crashInfo.message);
        // Backtrace frames lose their leading spaces and each ends in a newline.
        assertEquals("#00 pc 000c9a98  /system/lib/libc.so (abort+48)\n#01 pc 00012861  /lib/libx.so\n",
            info.crashInfo.stackTrace);
    }

    @Test
    public void sameEntryGivesSameIdOtherEntryAnother() throws Exception {
        String first = parse(ANR, "anr").id;
        // Changing only the number after the @ in the first line keeps the id. A different stack
        // line changes it, and so does a different package version in the crash entry.
        assertEquals(first, parse(ANR.replace("1700000000000", "1700000009999"), "anr").id);
        assertNotEquals(first, parse(ANR.replace("Main.java:10", "Main.java:11"), "anr").id);
        assertNotEquals(parse(CRASH, "java_crash").id, parse(CRASH.replace("v12 (1.2)", "v13 (1.3)"), "java_crash").id);
    }

    @Test
    public void tombstoneWithoutAbortMessageTakesCauseOrNothing() throws Exception {
        // With no abort message, the Cause line supplies the message, and with neither line the
        // message is null.
        String segv = TOMBSTONE.replace("signal 6 (SIGABRT), code -1 (SI_QUEUE)", "signal 11 (SIGSEGV), code 1");
        ExceptionInfoEntity info = parse(segv.replace("Abort message: 'bad state'", "Cause: null pointer dereference"), "native_crash");
        assertEquals("signal 11 (SIGSEGV)", info.crashInfo.exceptionClassName);
        assertEquals("null pointer dereference", info.crashInfo.message);
        assertNull(parse(segv.replace("Abort message: 'bad state'\n", ""), "native_crash").crashInfo.message);
    }

    @Test
    public void tombstoneBacktraceEndsWithItsBlock() throws Exception {
        // A trailing "stack:" block does not change the backtrace, since the backtrace ends where
        // its own block ends.
        assertEquals(parse(TOMBSTONE, "native_crash").crashInfo.stackTrace,
            parse(TOMBSTONE + "\nstack:\n         0000007fc4a3b0  0000000000000000\n", "native_crash").crashInfo.stackTrace);
    }

    @Test
    public void gzipFileIsReadAsText() throws Exception {
        // The file is gzip-compressed, and it must give the same id and message as the same text
        // passed in directly.
        File file = new File(context.getCacheDir(), "data_app_crash@1700000000001.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(CRASH.getBytes(StandardCharsets.UTF_8));
        }
        ExceptionInfoEntity info = TaskDispatcher.submit(new ExitInfoParseTask(context, "f", file, "java_crash", 7L)).get();
        assertEquals(parse(CRASH, "java_crash").id, info.id);
        assertEquals("divide by zero", info.crashInfo.message);
    }

    @Test
    public void statisticsSwitchOffParsesNothing() throws Exception {
        statistics("0");
        // With the switch off, both text input and file input give null.
        assertNull(parse(ANR, "anr"));
        File file = new File(context.getCacheDir(), "data_app_anr@1700000000000.txt");
        java.nio.file.Files.write(file.toPath(), ANR.getBytes(StandardCharsets.UTF_8));
        assertNull(TaskDispatcher.submit(new ExitInfoParseTask(context, "f", file, "anr", 7L)).get());
        // Scans this process's open descriptors to check that the file was closed even though
        // nothing was parsed.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the file is no longer held open
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }

    @Test
    public void anrReasonResolution() {
        AnrFilter filter = new AnrFilter();
        // consume returns true for a Subject line. A known phrase sets the reason at once, and
        // resolveReason then returns that reason whatever text it is given.
        assertTrue(filter.consume("Subject: Broadcast of Intent { act=x }"));
        assertEquals("Broadcast Timeout", filter.getReason());
        assertEquals("Broadcast Timeout", filter.resolveReason("no known words"));
        AnrFilter other = new AnrFilter();
        assertTrue(other.consume("Subject: anr at executing service com.x/.S"));
        // This Subject sets no reason, but resolveReason on the stored message still maps it to
        // "Executing Service Timeout".
        assertNull(other.getReason());
        assertEquals("Executing Service Timeout", other.resolveReason(other.getMessage()));
        // With no reason known, unmatched text comes back unchanged, and an empty string gives
        // null.
        assertEquals("plain text", new AnrFilter().resolveReason("plain text"));
        assertNull(new AnrFilter().resolveReason(""));
    }
}
