/*
 * Runs ExceptionInfoBuilder.fillExceptionInfo over Bundles of crash types 1000 to 1003 under
 * Robolectric. It checks the event type, the ANR or crash fields, one app entry per listed
 * package, and whether an id is set. Each test builds its Bundle through fill, which adds the
 * shared keys and extra key/value pairs. fill also checks that eventUUID becomes fileId and that
 * time is parsed to a long. Where an id is set, it must equal StringCrypto.digest of
 * buildContent().
 */
package diagnostics.model;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.crash.util.TimeZoneUtils;
import app.crypto.StringCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ExceptionInfoBuilderTest {
    /**
     * The Robolectric application context, handed to every fillExceptionInfo call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * pairs is read as alternating key, value; an odd count fails at pairs[i + 1]. packageName and
     * versionName are comma lists, so "com.x,com.y" with "12,3" yields entries with version codes
     * 12 and 3, matched by position.
     */
    private ExceptionInfoEntity fill(int crashType, String eventType, String process, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putInt("crashType", crashType);
        bundle.putString("eventType", eventType);
        bundle.putString("eventUUID", "uuid-" + crashType);
        bundle.putString("packageName", "com.x,com.y");
        bundle.putString("versionName", "12,3");
        bundle.putString("processName", process);
        bundle.putString("time", "1700");
        bundle.putBoolean("isForeground", true);
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        ExceptionInfoEntity info = new ExceptionInfoBuilder().fillExceptionInfo(bundle, context, null);
        assertEquals("uuid-" + crashType, info.fileId);
        assertEquals(1700L, info.time);
        return info;
    }

    /**
     * Asserts one app entry; isForeground is always expected true because fill sets it on every
     * Bundle.
     */
    private static void app(ProcessInfo processInfo, String pkg, String process, long versionCode, String component) {
        assertEquals(pkg, processInfo.packageName);
        assertEquals(process, processInfo.processName);
        assertEquals(versionCode, processInfo.versionCode);
        assertEquals(component, processInfo.componentName);
        assertTrue(processInfo.isForeground);
    }

    @Test
    public void anrStartBundle1003() {
        // A 1003 ANR start: the reason comes from the message, and the component name comes from
        // exceptionName.
        ExceptionInfoEntity info = fill(1003, "app_anr_start", "com.x", "exceptionMsg", "Input dispatching timed out (x)",
            "exceptionName", "com.x/.Main");
        assertEquals("app_anr_start", info.eventType);
        assertEquals(TimeZoneUtils.getTimeZoneName(), info.timeZone);
        assertEquals("Input dispatching timed out (x)", info.anrInfo.message);
        assertEquals("Input Dispatching Timeout", info.anrInfo.reason);
        assertEquals("com.x/.Main", info.anrInfo.componentName);
        // Two packages give two entries, both under the one process com.x and both with the ANR's
        // component.
        assertEquals(2, info.appInfoList.size());
        app(info.appInfoList.get(0), "com.x", "com.x", 12, "com.x/.Main");
        app(info.appInfoList.get(1), "com.y", "com.x", 3, "com.x/.Main");
        // An ANR start gets no id, unlike the 1000, 1001 and 1002 cases below.
        assertNull(info.id);
    }

    @Test
    public void nativeBundle1001TakesClassFromSignalLine() {
        // The key "stackTrace " carries a trailing space, as in the other tests; the same key is
        // used by fill's pairs.
        String stack = "pid: 1\nsignal 11 (SIGSEGV), code 1\nbacktrace:\n#00 pc 0001 /lib/a.so\n";
        ExceptionInfoEntity info = fill(1001, "native_crash", "com.x", "exceptionMsg", "null pointer", "stackTrace ", stack);
        assertEquals("native_crash", info.eventType);
        // The class name is the signal line's text up to its first comma, "signal 11 (SIGSEGV)".
        assertEquals("signal 11 (SIGSEGV)", info.crashInfo.exceptionClassName);
        assertEquals("null pointer", info.crashInfo.message);
        assertEquals(stack, info.crashInfo.stackTrace);
        assertEquals(StringCrypto.digest(info.buildContent()), info.id);
        // With no stack, stackTrace comes out as "" and the class name is exceptionName as given.
        ExceptionInfoEntity noStack = fill(1001, "native_crash", "com.x", "exceptionName", "signal 6");
        assertEquals("", noStack.crashInfo.stackTrace);
        assertEquals("signal 6", noStack.crashInfo.exceptionClassName);
    }

    @Test
    public void javaBundle1002() {
        ExceptionInfoEntity info = fill(1002, "crash", "com.x", "exceptionMsg", "boom", "exceptionName",
            "java.lang.IllegalStateException", "stackTrace ", "at a.B.c(B.java:1)\n");
        // Event type "crash" with crash type 1002 is reported as "java_crash".
        assertEquals("java_crash", info.eventType);
        assertEquals("java.lang.IllegalStateException", info.crashInfo.exceptionClassName);
        assertEquals("boom", info.crashInfo.message);
        assertEquals("at a.B.c(B.java:1)\n", info.crashInfo.stackTrace);
        assertEquals(TimeZoneUtils.getTimeZoneName(), info.timeZone);
        assertEquals(StringCrypto.digest(info.buildContent()), info.id);
        // For a java crash, each app entry's component name is the exception class name.
        app(info.appInfoList.get(1), "com.y", "com.x", 3, "java.lang.IllegalStateException");
    }

    @Test
    public void anrStackBundle1000SystemServerIsAndroid() {
        // For system_server only one entry is built despite two packages: package "android",
        // version 0, no component.
        ExceptionInfoEntity info = fill(1000, "anr", "system_server", "stackTrace ", "at a.B.c(B.java:1)\n");
        assertEquals("anr", info.eventType);
        assertEquals("at a.B.c(B.java:1)\n", info.anrInfo.stackTrace);
        assertEquals(1, info.appInfoList.size());
        app(info.appInfoList.get(0), "android", "system_server", 0, null);
        assertEquals(StringCrypto.digest(info.buildContent()), info.id);
    }
}
