/*
 * Runs uploads through OCloudSyncAgent against a local CloudStorageServer and waits for each
 * upload's completion on a shared queue. The server is started once, and every test reuses it.
 * Each completion arrives as a four-element array of request, result, message and ResponseInfo.
 * assertStored checks that the result is 1, then compares the bytes the server stored under the
 * returned key with the file. Some tests work below the agent instead: the encrypted request body,
 * the server-config repository, the upload record store, and one ResumeBigFileUploadTask run
 * directly.
 */
package com.cloud.sdk.cloudstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cloud.sdk.cloudstorage.api.DeleteCacheFileService;
import com.cloud.sdk.cloudstorage.api.EapHttpClient;
import com.cloud.sdk.cloudstorage.api.ServerFileInfo;
import com.cloud.sdk.cloudstorage.common.ICheckUploadStatus;
import com.cloud.sdk.cloudstorage.common.IProgressCallback;
import com.cloud.sdk.cloudstorage.common.OCloudSyncAgent;
import com.cloud.sdk.cloudstorage.common.UploadRequest;
import com.cloud.sdk.cloudstorage.data.DataRecorder;
import com.cloud.sdk.cloudstorage.data.ServerConfig;
import com.cloud.sdk.cloudstorage.data.ServerConfigRepository;
import com.cloud.sdk.cloudstorage.http.ChecksumBody;
import com.cloud.sdk.cloudstorage.http.EncryptFileBody;
import com.cloud.sdk.cloudstorage.http.ResponseInfo;
import com.cloud.sdk.cloudstorage.upload.BaseUploadTask;
import com.cloud.sdk.cloudstorage.upload.CloudStorageManager;
import com.cloud.sdk.cloudstorage.upload.ResumeBigFileUploadTask;
import com.cloud.sdk.cloudstorage.utils.AESUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CloudStorageServer;

/** Uploads through OCloudSyncAgent to the stand-in server; the SDK reads its options once, so one server serves all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudUploadTest {
    /**
     * The tests take the part size to be PART times the SDK multiplier, so a multiplier of 2 gives
     * parts of 2 * PART bytes.
     */
    private static final int PART = 512 * 1024;
    /**
     * Static so that every test instance shares the single server created in the first setUp.
     */
    private static CloudStorageServer server;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each completion callback appends one array here. next() drains the queue in arrival order
     * with a timeout, so a missing callback fails the test instead of hanging it.
     */
    private final BlockingQueue<Object[]> done = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // The multiplier goes back to 1 before every test, because the big-file test raises it to
        // 2.
        CloudStorageManager.SdkOptions options = CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release();
        options.setMultiplier$cloud_storage_sdk_release(1);
        // Context, host and the saved config are set only when the server is first created, since
        // later tests reuse both.
        if (server == null) {
            server = CloudStorageServer.start(0);
            options.setContext$cloud_storage_sdk_release(RuntimeEnvironment.getApplication());
            options.setServerHost$cloud_storage_sdk_release(server.baseUrl());
            // a config saved by an earlier run, so the worker keeps its token between uploads
            new ServerConfigRepository(EapHttpClient.INSTANCE.getConfigService()).updateServerConfig(null);
        }
    }

    private File file(int size) throws Exception {
        // The Random is seeded with the size, so equal sizes give equal contents and a failing
        // case is repeatable.
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private UploadRequest request(File file, IProgressCallback progress, ICheckUploadStatus check) {
        // The completion lambda packs its four arguments in callback order, which is the order
        // that code() and assertStored index into.
        return new UploadRequest(file.getPath(), 1, progress, (request, result, message, info) -> done.add(new Object[] {request, result, message, info}), check, 0);
    }

    private Object[] next() throws InterruptedException {
        // A null after 60 seconds means no completion arrived.
        Object[] result = done.poll(60, TimeUnit.SECONDS);
        assertNotNull("no completion", result);
        return result;
    }

    private Object[] upload(File file, IProgressCallback progress, ICheckUploadStatus check) throws Exception {
        // Assumes the queue is empty, so the next completion belongs to this request.
        OCloudSyncAgent.INSTANCE.addUploadFile(List.of(request(file, progress, check)));
        return next();
    }

    private static int code(Object[] result) {
        return ((ResponseInfo) result[3]).getStatusCode();
    }

    private void assertStored(File file, Object[] result) throws Exception {
        // The completion message is the failure text, so a failed upload shows why it failed.
        assertEquals(result[2].toString(), 1, result[1]);
        // The stored key comes from data.key in the response JSON, which is the name the server
        // filed the bytes under.
        String key = ((ResponseInfo) result[3]).getBodyJsonObject().getJSONObject("data").getString("key");
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.stored.get(key));
    }

    @Test
    public void smallFileArrivesWhole() throws Exception {
        // A file of exactly PART bytes still arrives whole in a single upload.
        File file = file(PART);
        assertStored(file, upload(file, null, null));
    }

    @Test
    public void bigFileGoesPartByPartAndResumesFromItsRecord() throws Exception {
        CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release().setMultiplier$cloud_storage_sdk_release(2);
        int part = 2 * PART;
        // With part = 1,048,576 the file is 3,146,728 bytes: three full parts plus a 1000-byte
        // tail.
        File file = file(3 * part + 1000);
        // stopped in the third part, resumed from the record, then stopped again and its record aged past 48 h
        AtomicBoolean go = new AtomicBoolean(true);
        // go turns false once sent bytes pass 2 * part (2,097,152) and then stays false. The check
        // then reads false, the task stops with -116, and the record keeps the two finished parts.
        Object[] stopped = upload(file, (path, progress) -> go.set(go.get() && progress * file.length() <= 2 * part), go::get);
        assertEquals(-116, code(stopped));
        assertEquals(2L * part, DataRecorder.INSTANCE.loadUploadProgress(file.getAbsolutePath()).getFileInfo().getUploadProgress());

        AtomicReference<Double> first = new AtomicReference<>();
        // Only the first progress value is kept. It is already above two parts, which shows the
        // upload resumed from the record instead of starting over.
        Object[] resumed = upload(file, (path, progress) -> first.compareAndSet(null, progress), null);
        assertStored(file, resumed);
        assertTrue(first.get() * file.length() > 2 * part);
        // A finished upload deletes its record.
        assertNull(DataRecorder.INSTANCE.loadUploadProgress(file.getAbsolutePath()));

        go.set(true);
        // This third run stops after the first part and leaves a fresh record. Its completion is
        // consumed but not checked.
        upload(file, (path, progress) -> go.set(go.get() && progress * file.length() <= part), go::get);
        // The record files are listed now so their modification times can be moved back below.
        File[] records = new File(CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release()
                .getContext$cloud_storage_sdk_release().getFilesDir(), "recorders").listFiles();
        DeleteCacheFileService service = new DeleteCacheFileService(EapHttpClient.INSTANCE.getConfigService());
        DataRecorder.INSTANCE.cleanExpiredRecord(service);
        // A fresh record survives cleanup.
        assertNotNull(DataRecorder.INSTANCE.loadUploadProgress(file.getAbsolutePath()));
        for (File record : records) {
            // Moving the time back 49 hours makes the age check treat every record as expired.
            record.setLastModified(System.currentTimeMillis() - 49 * 3600_000L);
        }
        DataRecorder.INSTANCE.cleanExpiredRecord(service);
        assertNull(DataRecorder.INSTANCE.loadUploadProgress(file.getAbsolutePath()));
    }

    @Test
    public void expiredTokenOrServerInfoIsFetchedAnewWithinFiveRetries() throws Exception {
        File file = file(4000);
        // After tokens expire the upload still succeeds, and retryTime 1 shows one retry with a
        // newly fetched token.
        server.expireTokens();
        Object[] result = upload(file, null, null);
        assertStored(file, result);
        assertEquals(1, ((UploadRequest) result[0]).getRetryTime());

        server.rotateKeys();
        result = upload(file, null, null);
        assertStored(file, result);
        assertEquals(1, ((UploadRequest) result[0]).getRetryTime());

        // A TTL of 0 makes every new token already expired, so all retries fail. finally restores
        // 3 hours so later tests get working tokens.
        server.tokenTtlMillis = 0;
        server.expireTokens();
        try {
            result = upload(file, null, null);
        } finally {
            server.tokenTtlMillis = 3 * 3600_000L;
        }
        // After five retries the upload ends with result 2 and the server's 401.
        assertEquals(2, result[1]);
        assertEquals(401, code(result));
        assertEquals(5, ((UploadRequest) result[0]).getRetryTime());
    }

    @Test
    public void badPathsAndCancelledRequestsEndWithTheirCodes() throws Exception {
        // A missing path ends with -114, a directory with -113, and an empty file from newFile
        // with -115.
        assertEquals(-114, code(upload(new File(tmp.getRoot(), "missing"), null, null)));
        assertEquals(-113, code(upload(tmp.newFolder(), null, null)));
        assertEquals(-115, code(upload(tmp.newFile(), null, null)));

        CountDownLatch hold = new CountDownLatch(1);
        File first = file(10);
        File second = file(20);
        // the first request holds the worker until the second, still queued, is cancelled
        OCloudSyncAgent.INSTANCE.addUploadFile(List.of(request(first, null, () -> {
            try {
                return hold.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }), request(second, null, null)));
        // Cancelling before countDown ensures the second request is still waiting when it is
        // cancelled.
        OCloudSyncAgent.INSTANCE.cancelUpload(second.getPath());
        hold.countDown();
        // The first upload completes before the cancelled one reports -116.
        assertStored(first, next());
        Object[] cancelled = next();
        assertEquals(second.getPath(), ((UploadRequest) cancelled[0]).getFilePath());
        assertEquals(-116, code(cancelled));
    }

    @Test
    public void encryptedBodyKeepsThePlainLengthAndSendsTheZeroPaddedCrcOfWhatItWrote() throws Exception {
        // One full encryption block plus 5 bytes, so the body ends in a partial block.
        File file = file(EncryptFileBody.BLOCK_SIZE + 5);
        ChecksumBody checksum = new ChecksumBody();
        Buffer sink = new Buffer();
        new EncryptFileBody(file, AESUtil.INSTANCE.generateKey(), checksum, null, null, 0L, file.length()).writeTo(sink);
        byte[] sent = sink.readByteArray();
        CRC32 crc = new CRC32();
        crc.update(sent);
        // The ciphertext keeps the plain length.
        assertEquals(file.length(), sent.length);
        // The checksum is the CRC32 of the bytes written, padded to 19 digits; a CRC of 123 gives
        // "0000000000000000123".
        assertEquals(String.format("%019d", crc.getValue()), checksum.getFileCrcValue());
        assertFalse(Arrays.equals(Files.readAllBytes(file.toPath()), sent));
        Buffer part = new Buffer();
        // Offset 0 and length 5 write exactly 5 bytes, as a single part would.
        new EncryptFileBody(file, AESUtil.INSTANCE.generateKey(), null, null, null, 0L, 5L).writeTo(part);
        assertEquals(5L, part.size());
    }

    @Test
    public void firstConfigFetchedWithNoneSavedIsServedFromMemory() throws Exception {
        // Only plain files in filesDir are deleted, so directories such as recorders remain.
        for (File saved : CloudStorageManager.INSTANCE.getSdkOptions$cloud_storage_sdk_release()
                .getContext$cloud_storage_sdk_release().getFilesDir().listFiles(File::isFile)) {
            saved.delete();
        }
        ServerConfigRepository repository = new ServerConfigRepository(EapHttpClient.INSTANCE.getConfigService());
        assertNull(repository.getServerConfig());
        // With nothing saved, the config that updateServerConfig fetches is the one
        // getServerConfig returns afterwards.
        assertEquals(repository.updateServerConfig(null), repository.getServerConfig());
    }

    @Test
    public void completionCutOffIsReportedAsTheTasksFailure() throws Exception {
        // the record has every part sent, so only the completion goes out, from a worker being stopped
        File file = file(2 * PART);
        ServerConfig config = new ServerConfigRepository(EapHttpClient.INSTANCE.getConfigService()).updateServerConfig(null);
        // The record marks the whole file as sent, so the task has only the completion request
        // left to make.
        DataRecorder.INSTANCE.saveUploadProgress(config, DataRecorder.FileInfo.Companion.builder(new ServerFileInfo("key", "id"), file, file.length()));
        List<Object> failed = new ArrayList<>();
        BaseUploadTask.UploadStatueCallback callback = new BaseUploadTask.UploadStatueCallback() {
            public void onProgress(double percent) {
            }

            public void onComplete(ResponseInfo info) {
            }

            public void onFail(BaseUploadTask.FailType type, ResponseInfo info) {
                failed.add(type);
                failed.add(info.getStatusCode());
            }
        };
        // Setting the interrupt flag first cuts off the completion request. In finally,
        // Thread.interrupted() clears the flag and the record is deleted, so neither affects later
        // tests.
        Thread.currentThread().interrupt();
        try {
            // The check always returns true, so only the interrupt stops the task.
            new ResumeBigFileUploadTask(file, config, callback, () -> true, false).run();
        } finally {
            Thread.interrupted();
            DataRecorder.INSTANCE.deleteUploadRecord(file.getAbsolutePath());
        }
        // The cut-off completion is reported through onFail as OTHER_EXCEPTION with code -227.
        assertEquals(List.of(BaseUploadTask.FailType.OTHER_EXCEPTION, -227), failed);
    }
}
