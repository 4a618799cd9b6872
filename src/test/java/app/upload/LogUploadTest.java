/*
 * Tests LogUploadManager and the scheduler and batch classes under it. An EapServer answers upload
 * checks and records completed file ids, and a CloudStorageServer keeps the uploaded bytes. Both
 * servers are static and shared by every test, so cases that change server flags restore them.
 * Tests run in name order so that a_ sees init before any storage host is set. Every later test
 * calls start() first, and both callback types feed one queue that next() drains while pumping the
 * main looper.
 */
package app.upload;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import app.core.BatchCallback;
import app.crash.util.CommonUtils;
import app.crash.util.FeatureSwitchHelper;

import com.cloud.sdk.cloudstorage.common.UploadRequest;
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager;
import com.oplus.jalmenix.LogUploadManager;
import com.oplus.jalmenix.UploadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStorageServer;
import standin.EapServer;

/** Uploads through LogUploadManager against the EAP and cloud-storage stand-ins (the SDK reads its host once). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogUploadTest {
    private static EapServer eap;
    private static CloudStorageServer cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives a result list on success and an Integer code on failure, so each test asserts the
     * type it expects.
     */
    private final BlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
    private final UploadCallback callback = new UploadCallback() {
        @Override
        public void onSuccess(List<UploadResult> results) {
            outcome.add(results);
        }

        @Override
        public void onFailure(int code, String message, List<UploadTask> tasks) {
            outcome.add(code);
        }
    };
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void servers() throws Exception {
        eap = new EapServer();
        cloud = CloudStorageServer.start(0);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Fails as soon as 200 rounds, about 10 s, pass without the condition holding.
        for (int i = 0; !done.call(); i++) {
            assertTrue(i < 200);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static String sdkHost() {
        // Reads the host the cloud-storage SDK was configured with. The $..._release suffix is how
        // Kotlin exposes internal members to Java.
        return CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().getServerHost$cloud_storage_sdk_release();
    }

    /** Points the settings at the stand-ins, inits, and waits until an empty request goes through. */
    private void start() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putString(resolver, "com.oplus.eap.cloud_storage_release_host_v3", cloud.baseUrl());
        Settings.System.putString(resolver, "com.oplus.eap.release_host", eap.getUrl());
        Settings.System.putString(resolver, "com.oplus.eap.pre_host", eap.getUrl());
        FeatureSwitchHelper.getInstance().loadSwitches(app, "full");
        LogUploadManager.getInstance().init(app);
        // Retries enqueueUpload until it returns true, because init builds the uploader in the
        // background. The accepted empty request then yields an empty result list.
        await(() -> LogUploadManager.getInstance().enqueueUpload(app, "start", 23, new ArrayList<>(), callback));
        assertEquals(Collections.emptyList(), next());
        assertEquals(cloud.baseUrl(), sdkHost());
    }

    private Object next() throws Exception {
        // Up to 200 polls of 50 ms, idling the main looper between them so callbacks posted there
        // are delivered.
        for (int i = 0; i < 200; i++) {
            Object got = outcome.poll(50, TimeUnit.MILLISECONDS);
            if (got != null) {
                return got;
            }
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no outcome");
    }

    @SuppressWarnings("unchecked")
    private List<UploadResult> upload(UploadTask... tasks) throws Exception {
        assertTrue(LogUploadManager.getInstance().enqueueUpload(app, "r", 23, Arrays.asList(tasks), callback));
        return (List<UploadResult>) next();
    }

    /**
     * Each task is a real zip whose single entry differs per fileId, so stored bytes can be
     * matched to their file. taskId t1 and business 23 are fixed.
     */
    private UploadTask zip(String fileId) throws Exception {
        File file = tmp.newFile(fileId + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("log.txt"));
            out.write(("log of " + fileId).getBytes());
        }
        UploadTask task = new UploadTask(file);
        task.fileId = fileId;
        task.taskId = "t1";
        task.businessId = 23;
        return task;
    }

    private static UploadResult of(List<UploadResult> results, String fileId) {
        // Results can arrive in any order, so they are looked up by fileId, and get() fails if the
        // fileId is missing.
        return results.stream().filter(r -> r.task.fileId.equals(fileId)).findFirst().get();
    }

    @Test
    public void a_initBuildsTheUploaderOnlyWithAStorageHost() throws Exception {
        // No storage host is set yet, so after init the manager refuses requests and the SDK host
        // stays empty. The 300 ms sleep gives the background init time to finish first.
        FeatureSwitchHelper.getInstance().loadSwitches(app, "full");
        LogUploadManager.getInstance().init(app);
        Thread.sleep(300);
        assertFalse(LogUploadManager.getInstance().enqueueUpload(app, "r0", 23, new ArrayList<>(), callback));
        assertEquals("", sdkHost());
        start();
    }

    @Test
    public void b_twoZipsAreCheckedUploadedAndReported() throws Exception {
        start();
        List<UploadResult> results = upload(zip("z1"), zip("z2"));
        assertEquals(2, results.size());
        // Completion reports may reach the server after the callback, so the test waits for both
        // ids.
        await(() -> eap.completed.containsKey("z1") && eap.completed.containsKey("z2"));
        for (UploadResult result : results) {
            assertTrue(result.success);
            // completed maps each fileId to the key under which the storage server kept its bytes,
            // and those bytes must equal the local zip.
            byte[] stored = cloud.stored.get(eap.completed.get(result.task.fileId));
            assertArrayEquals(Files.readAllBytes(new File(result.task.filePath).toPath()), stored);
        }
    }

    @Test
    public void c_unwantedAndFailedFilesGetFailedResults() throws Exception {
        start();
        // z0 is already marked completed, so its check fails with code 4000 and the earlier record
        // is kept. z9 points at a file that does not exist and fails, while z8 still uploads.
        eap.completed.put("z0", "earlier");
        UploadTask missing = new UploadTask(new File(tmp.getRoot(), "gone.zip"));
        missing.fileId = "z9";
        List<UploadResult> results = upload(zip("z0"), missing, zip("z8"));
        assertEquals(4000, of(results, "z0").code);
        assertFalse(of(results, "z0").success);
        assertFalse(of(results, "z9").success);
        assertTrue(of(results, "z8").success);
        await(() -> eap.completed.containsKey("z8"));
        assertEquals("earlier", eap.completed.get("z0"));
        assertFalse(eap.completed.containsKey("z9"));
    }

    @Test
    public void d_failedChecksReachOnFailureWithTheirCodes() throws Exception {
        start();
        // Each row gives the check's HTTP status, body code, body status and the expected
        // onFailure code. HTTP 429 gives 50001, 500 and 204 both give 50005, body code 500 gives
        // 50006, and status 0 gives 50003.
        int[][] cases = {{429, 200, 1, 50001}, {500, 200, 1, 50005}, {204, 200, 1, 50005}, {200, 500, 1, 50006},
                {200, 200, 0, 50003}};
        for (int[] testCase : cases) {
            eap.checkHttpStatus = testCase[0];
            eap.checkCode = testCase[1];
            eap.checkStatus = testCase[2];
            // The file id joins status and expected code, so every case uploads a fresh file.
            assertTrue(LogUploadManager.getInstance().enqueueUpload(app, "r", 23, Arrays.asList(zip("e" + testCase[0] + testCase[3])), callback));
            assertEquals(testCase[3], next());
        }
        eap.checkStatus = 1;
        // A check answer without data gives 50002, and the flag is cleared after the case because
        // the server is shared with later tests.
        eap.noData = true;
        assertTrue(LogUploadManager.getInstance().enqueueUpload(app, "r", 23, Arrays.asList(zip("e0")), callback));
        assertEquals(50002, next());
        eap.noData = false;
    }

    /**
     * Feeds the same queue for FileUploadScheduler and FileUploadBatch, which report through
     * BatchCallback.
     */
    private final BatchCallback batch = new BatchCallback() {
        @Override
        public void onResults(List<UploadResult> results) {
            outcome.add(results);
        }

        @Override
        public void onError(int code, String message, List<UploadTask> tasks) {
            outcome.add(code);
        }
    };

    @Test
    @SuppressWarnings("unchecked")
    public void e_eachCheckUploadsItsOwnFilesOnTheRequestedNetwork() throws Exception {
        start();
        FileUploadScheduler scheduler = new FileUploadScheduler(app);
        // Cancels whatever earlier work is pending, so the next two outcomes come from these
        // checks only.
        scheduler.cancelAll();
        int network = CommonUtils.getNetworkType(app);
        // Two checks queued back to back each produce their own result list. Their order is not
        // fixed, so the lists are merged before lookup.
        scheduler.checkUploadStatus(network, Arrays.asList(zip("z3")), batch);
        scheduler.checkUploadStatus(network, Arrays.asList(zip("z4")), batch);
        List<UploadResult> both = new ArrayList<>((List<UploadResult>) next());
        both.addAll((List<UploadResult>) next());
        assertTrue(of(both, "z3").success);
        assertTrue(of(both, "z4").success);
        // Asking for the network type other than the current one makes z5 come back failed instead
        // of uploaded.
        scheduler.checkUploadStatus(network == 1 ? 2 : 1, Arrays.asList(zip("z5")), batch);
        assertFalse(of((List<UploadResult>) next(), "z5").success);
    }

    @Test
    public void f_theLastTwoCompletionsAtOnceGiveOneResultList() throws Exception {
        UploadTask first = zip("c1");
        UploadTask second = zip("c2");
        // The last constructor argument parks each call for 200 ms, so the two onComplete calls
        // below overlap.
        FileUploadBatch.UploadCallback done = new FileUploadBatch(app, Arrays.asList(first, second), Arrays.asList("c1", "c2"), 0,
                (task, info) -> LockSupport.parkNanos(200_000_000L)).new UploadCallback(batch);
        // One completion runs on another thread and one on the test thread. Finishing together,
        // they must still queue exactly one result list, not zero and not two.
        Thread other = new Thread(() -> done.onComplete(new UploadRequest(first.filePath, 1, null, null, null, 0), 1, "", null));
        other.start();
        done.onComplete(new UploadRequest(second.filePath, 1, null, null, null, 0), 1, "", null);
        other.join();
        assertEquals(1, outcome.size());
    }
}
