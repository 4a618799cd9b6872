/*
 * Drives RusUpdateReceiver with the ROM-update broadcast and checks what each profile row does
 * once applied. Rows go through the provider registered in setUp. send() broadcasts a list of
 * filter names and waits on TaskDispatcher's shared executor until the expected number of
 * background tasks have completed. Results are read back from the last dump state the activity
 * manager received, system properties, preferences, the profile directory and the ProfileUtils
 * loaders. Tests run on one shared executor, so each waits by completed-task count rather than by
 * queue state.
 */
package app.selbevio;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.OplusActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import app.crash.util.AppDirUtil;
import app.crash.util.CommonUtils;
import app.crash.util.FeatureSwitchHelper;
import app.crash.util.FileUtils2;
import app.crash.util.TaskDispatcher;
import diagnostics.model.LogCommand;
import jalmenix.manager.AnrExtManager;
import standin.RomUpdateProvider;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RusUpdateReceiverTest {
    /**
     * The two filter names the receiver handles in these tests.
     */
    private static final String DUMP = "sys_anr_dumpstate_profile", AB = "sys_beta_abtest_config";
    /**
     * Written with single quotes and turned into double quotes by row(). Version 3, with one
     * ANR-extension package com.x (logFlag 40), one third-party app com.t and one log-enhance
     * entry for process com.x:p with dumpLogType 6.
     */
    private static final String PROFILE = "{'version':3,'dumpState':2,'focusAppList':['a.b'],'anrPkgName':'com.x',"
            + "'logFlag':40,'logSwitch':false,'thirdExceptionReport':false,'newThirdExceptionReportInfo':"
            + "[{'thirdPackageName':'com.t'}],'hasAnrLogEnhanceProfile':true,'newAnrLogEnhanceProfile':"
            + "[{'anrPackage':'com.x','anrProcess':'com.x:p','dumpLogType':6}]}";
    private Context ctx;

    @Before
    public void setUp() {
        // Registering the provider under its authority lets ProfileProviderUtils and the receiver
        // read and write rows within the test.
        Robolectric.setupContentProvider(RomUpdateProvider.class, RomUpdateProvider.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        // Baseline values: the user type starts at 5, which later tests expect either to change to
        // 6 or to stay.
        SystemProperties.set("ro.vendor.oplus.regionmark", "CN");
        SystemProperties.set("persist.sys.oplusupgrade.user.type", "5");
    }

    private void row(String name, String json) {
        ContentValues values = new ContentValues();
        values.put("filtername", name);
        values.put("xml", json.replace('\'', '"'));
        // Updates first and inserts only when no row with that filter name was updated, so calling
        // row twice with one name replaces the row instead of adding a second.
        if (ProfileProviderUtils.updateXmlByFilterName(ctx, values.getAsString("xml"), name) == 0) {
            ctx.getContentResolver().insert(ProfileProviderUtils.UPDATE_LIST_URI, values);
        }
    }

    /** Sends the broadcast (names null: no list extra) and waits for the tasks it starts. */
    private void send(int tasks, String... names) throws InterruptedException {
        Intent intent = new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
        if (names != null) {
            intent.putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST", new ArrayList<>(Arrays.asList(names)));
        }
        // The target is the current completed count plus the number of tasks this broadcast should
        // start. Counting completions rather than watching the queue also catches tasks that
        // finish before the wait begins.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskDispatcher.getExecutor();
        long done = pool.getCompletedTaskCount() + tasks;
        new RusUpdateReceiver().onReceive(ctx, intent);
        awaitTasks(pool, done);
    }

    private static void awaitTasks(ThreadPoolExecutor pool, long done) throws InterruptedException {
        // Gives background work 10 s, checking every 10 ms, and fails with a message once the
        // deadline passes.
        long deadline = System.currentTimeMillis() + 10_000;
        while (pool.getCompletedTaskCount() < done) {
            assertTrue("background task did not finish", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static String pushed() {
        // The pushed blob is a 4-byte length followed by that many UTF-8 bytes. ByteBuffer reads
        // the length big-endian by default, so the string starts at offset 4.
        byte[] bytes = OplusActivityManager.getLastAnrDumpState();
        return new String(bytes, 4, ByteBuffer.wrap(bytes).getInt(), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpProfileIsAppliedAndTheRowRewrittenWhenThePackageIsDone() throws Exception {
        // The mini log file switch starts on, so the assertFalse below shows that applying this
        // profile turned it off.
        Settings.System.putString(ctx.getContentResolver(), "com.oplus.eap.anr_crash.minilogfile.switch", "1");
        Settings.System.putString(ctx.getContentResolver(), "com.oplus.eap.cloud_storage_release_host_v3", "127.0.0.1");
        FeatureSwitchHelper.getInstance().loadSwitches(ctx, "full");
        AnrExtManager.getInstance().init(ctx);
        row(DUMP, PROFILE);
        send(1, DUMP);
        // Only version, dumpState and focusAppList are pushed; the other profile fields are not
        // part of the blob.
        assertEquals("{\"version\":3,\"dumpState\":2,\"focusAppList\":[\"a.b\"]}", pushed());
        assertTrue(CommonUtils.getCommonPrefs(ctx).getString("anr_dump_profile_key", "").contains("\"dumpState\":2"));
        assertFalse(ProfileUtils.isThirdExceptionReportEnabled(ctx));
        assertFalse(FeatureSwitchHelper.getInstance().isMiniLogFileOpen());
        // The ANR prefs key is package and process joined with no separator: "com.x" + "com.x:p".
        assertNotNull(CommonUtils.getAnrPrefs(ctx).getString("com.xcom.x:p", null));

        // removePackage starts one background task, which is awaited the same way as a broadcast.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskDispatcher.getExecutor();
        long done = pool.getCompletedTaskCount() + 1;
        AnrExtManager.getInstance().removePackage("com.x");
        awaitTasks(pool, done);
        String rewritten = ProfileProviderUtils.queryXmlByFilterName(ctx, DUMP);
        // Once its package is removed, the stored row is rewritten with anrPkgName empty and
        // logFlag 0, and the saved preference copy takes the same text.
        assertTrue(rewritten.contains("\"anrPkgName\":\"\"") && rewritten.contains("\"logFlag\":0"));
        assertEquals(rewritten, CommonUtils.getCommonPrefs(ctx).getString("anr_dump_profile_key", ""));
        assertFalse(ProfileUtils.loadAnrExtProfiles(ctx).containsKey("com.x"));
    }

    @Test
    public void abConfigSetsTheUserTypeAndWritesTheFileDumpsysPrints() throws Exception {
        // Applying this row is expected to change the user type property from 5 to 6.
        row(AB, "{'version':2,'state':1,'userType':6,'userTypeSwitch':1}");
        send(1, AB);
        assertEquals("6", SystemProperties.get("persist.sys.oplusupgrade.user.type"));
        String file = FileUtils2.readFileToString(new File(AppDirUtil.getProfileDir(ctx), "beta_ab_config_profile.txt"));
        assertTrue(file.contains("\"version\":2"));
        assertEquals(2, ProfileUtils.loadAbConfigProfile(ctx).version);
        // The AB config is pushed through the same channel, tagged with its business name.
        assertTrue(pushed().startsWith("{\"business\":\"sys_beta_abtest_config\""));
    }

    @Test
    public void missingOrBadRowAppliesNothingAndLoadersUseTheRawDefaults() throws Exception {
        // assertSame at the end compares this exact array, proving nothing was pushed at all, not
        // just that equal bytes were pushed.
        byte[] before = OplusActivityManager.getLastAnrDumpState();
        // No row exists for DUMP yet, and the broadcast still starts one task.
        send(1, DUMP);
        // Truncated JSON, fed both through the direct task and through the broadcasts below; none
        // of them may throw or apply anything.
        row(DUMP, "{'version':9,");
        new AnrExtUpdateTask(ctx, "com.x", DUMP).run();
        row(AB, "{'version':");
        send(1, DUMP);
        send(1, AB);
        assertSame(before, OplusActivityManager.getLastAnrDumpState());
        // The loaders fall back to defaults: version 0, empty collections and -1 for an unknown
        // entry.
        assertEquals(0, ProfileUtils.loadAnrDumpProfile(ctx).version);
        assertEquals(0, ProfileUtils.loadAbConfigProfile(ctx).version);
        assertTrue(ProfileUtils.loadAnrExtProfiles(ctx).isEmpty());
        assertTrue(ProfileUtils.loadThirdExceptionReportApps(ctx).isEmpty());
        assertTrue(ProfileUtils.loadAnrLogEnhanceProfile(ctx).isEmpty());
        assertEquals(-1, ProfileUtils.getEntryTimestamp("com.x", "com.x:p", ctx));
    }

    @Test
    public void loadersAndPerPackageCommandsFollowTheAppliedProfile() throws Exception {
        row(DUMP, PROFILE);
        send(1, DUMP);
        assertEquals(3, ProfileUtils.loadAnrDumpProfile(ctx).version);
        assertEquals(40, ProfileUtils.loadAnrExtProfiles(ctx).get("com.x").logFlag);
        assertEquals("com.t", ProfileUtils.loadThirdExceptionReportApps(ctx).get(0).thirdPackageName);
        assertEquals("com.x:p", ProfileUtils.loadAnrLogEnhanceProfile(ctx).get(0).anrProcess);
        // For com.x:p this returns the dumpLogType 6 given in PROFILE; with no entry it returns
        // -1, as in the test above.
        assertEquals(6, ProfileUtils.getEntryTimestamp("com.x", "com.x:p", ctx));
        HashSet<String> files = new HashSet<>();
        for (LogCommand command : AnrExtManager.getInstance().getEntities("com.x")) {
            files.add(command.fileName);
        }
        // For com.x the commands write exactly these two files, and a package not in the profile
        // gets no commands.
        assertEquals(new HashSet<>(Arrays.asList("services_dumpsys.txt", "anr_meminfo.txt")), files);
        assertTrue(AnrExtManager.getInstance().getEntities("com.y").isEmpty());
    }

    @Test
    public void olderVersionsListlessBroadcastsAndBothNamesAtOnce() throws Exception {
        // Version 5 is applied first. The later version-4 row is lower and is ignored, so the
        // pushed blob and dumpState 1 stay.
        row(DUMP, "{'version':5,'dumpState':1}");
        send(1, DUMP);
        String applied = pushed();
        row(DUMP, "{'version':4,'dumpState':3}");
        // This AB row at version 0 leaves the user type at its baseline of 5.
        row(AB, "{'version':0,'userType':6,'userTypeSwitch':1}");
        send(1, DUMP);
        send(1, AB);
        assertEquals(applied, pushed());
        assertEquals(1, ProfileUtils.loadAnrDumpProfile(ctx).dumpState);
        assertEquals("5", SystemProperties.get("persist.sys.oplusupgrade.user.type"));

        // A broadcast without the list extra starts no task (0 expected) and does not write the
        // query timestamp.
        CommonUtils.getCommonPrefs(ctx).edit().remove("query_rus_timestamp").commit();
        send(0, (String[]) null);
        assertFalse(CommonUtils.getCommonPrefs(ctx).contains("query_rus_timestamp"));

        row(DUMP, "{'version':7}");
        row(AB, "{'version':3,'userType':6,'userTypeSwitch':1}");
        // Both names in one broadcast are expected to start a single task between them; the dump
        // profile then moves to version 7.
        send(1, DUMP, AB);
        assertEquals(7, ProfileUtils.loadAnrDumpProfile(ctx).version);
        assertEquals(0, ProfileUtils.loadAbConfigProfile(ctx).version);
    }
}
