/*
 * Streams a slice of a file into an OkHttp request, encrypted block by block with AES under
 * aesKey. writeTo seeks to offset and reads at most uploadSize bytes in 32 KiB blocks. Before each
 * block it polls the optional cancel handler; after each block it reports progress. Each encrypted
 * block passes through a CRC32-checking stream into the sink. Once the loop ends and the file is
 * closed, the CRC of the bytes sent is stored in the optional ChecksumBody and a log line is
 * written. The mask constructor fills in defaults for omitted trailing arguments.
 */
package com.cloud.sdk.cloudstorage.http;

import com.cloud.sdk.cloudstorage.internal.ICancelHandler;
import com.cloud.sdk.cloudstorage.internal.IProgressHandler;
import com.cloud.sdk.cloudstorage.utils.AESUtil;
import com.cloud.sdk.cloudstorage.utils.FileUtil;
import com.cloud.sdk.cloudstorage.utils.OcsLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import okio.BufferedSink;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.RequestBody;
import okhttp3.MediaType;

public final class EncryptFileBody extends RequestBody {
    public static final Companion Companion = new Companion(null);
    public static final int BLOCK_SIZE = 32768;
    public static final String TAG = "EncryptFileBody";
    private final ICancelHandler cancelHandler;
    private final String aesKey;
    private final ChecksumBody checksumBody;
    private final File file;
    private final long offset;
    private final IProgressHandler progressHandler;
    private final long uploadSize;

    /**
     * Each mask bit replaces one argument: 4 nulls checksumBody, 8 progressHandler, 16
     * cancelHandler, 32 sets offset to 0, 64 sets uploadSize to file.length(). For example, mask
     * 96 uploads the whole file from its start.
     */
    public EncryptFileBody(File file, String aesKey, ChecksumBody checksumBody, IProgressHandler progressHandler, ICancelHandler cancelHandler, long offset, long uploadSize, int mask, DefaultConstructorMarker marker) {
        this(file, aesKey, (mask & 4) != 0 ? null : checksumBody, (mask & 8) != 0 ? null : progressHandler, (mask & 16) != 0 ? null : cancelHandler, (mask & 32) != 0 ? 0L : offset, (mask & 64) != 0 ? file.length() : uploadSize);
    }

    public EncryptFileBody(File file, String aesKey, ChecksumBody checksumBody, IProgressHandler progressHandler, ICancelHandler cancelHandler, long offset, long uploadSize) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(aesKey, "aesKey");
        this.file = file;
        this.aesKey = aesKey;
        this.checksumBody = checksumBody;
        this.progressHandler = progressHandler;
        this.cancelHandler = cancelHandler;
        this.offset = offset;
        this.uploadSize = uploadSize;
    }

    @Override // okhttp3.RequestBody
    public long contentLength() {
        // The plaintext size, which is also what writeTo sends: counter mode keeps each block's
        // length, and the last block is read only up to uploadSize.
        return this.uploadSize;
    }

    @Override // okhttp3.RequestBody
    public MediaType contentType() {
        return MediaType.Companion.parse("application/octet-stream");
    }

    @Override // okhttp3.RequestBody
    public void writeTo(BufferedSink sink) {
        try {
            Intrinsics.checkNotNullParameter(sink, "sink");
            CRC32 crc32 = new CRC32();
            // The CRC is updated as bytes go to the sink, so the checksum covers the encrypted
            // stream exactly as sent, not the plaintext.
            CheckedOutputStream checkedOutputStream = new CheckedOutputStream(sink.outputStream(), crc32);
            RandomAccessFile randomAccessFile = new RandomAccessFile(this.file, "r");
            randomAccessFile.seek(this.offset);
            try {
                byte[] buffer = new byte[BLOCK_SIZE];
                long uploaded = 0;
                while (true) {
                    // Checked before every read. The sink is closed before throwing, so a
                    // cancelled upload stops mid-stream instead of finishing the current request.
                    ICancelHandler cancelHandler = this.cancelHandler;
                    if (cancelHandler != null && cancelHandler.isCancelled()) {
                        sink.close();
                        throw new ICancelHandler.CancellationException();
                    }
                    // Reads the smaller of a block and the remaining quota. A -1 at end of file
                    // ends the loop early if the file is shorter than offset plus uploadSize. With
                    // uploadSize 0 the read returns 0, and the check below ends the loop.
                    int read = randomAccessFile.read(buffer, 0, (int) Math.min(BLOCK_SIZE, this.uploadSize - uploaded));
                    if (read == -1) {
                        break;
                    }
                    try {
                        byte[] encrypt = AESUtil.INSTANCE.encrypt(this.aesKey, buffer, 0, read);
                        checkedOutputStream.write(encrypt, 0, encrypt.length);
                    } catch (NumberFormatException unused) {
                        throw new ConfigException("NumberFormatException");
                    }
                    uploaded += read;
                    IProgressHandler progressHandler = this.progressHandler;
                    if (progressHandler != null) {
                        // Progress is the absolute file position over the whole file length. With
                        // offset 100000, the first full block reports 132768.
                        progressHandler.onProgress(this.offset + uploaded, this.file.length());
                    }
                    // The loop stops once uploadSize is reached; the last block is read only up to
                    // it, so with uploadSize 40000 two blocks give 32768 and 7232 bytes.
                    if (uploaded >= this.uploadSize) {
                        break;
                    }
                }
            } catch (Throwable e) {
                // close the file, keeping the failure as the thrown exception
                CloseableKt.closeFinally(randomAccessFile, e);
                throw e;
            }
            // Normal path: closes the file with no pending failure.
            CloseableKt.closeFinally(randomAccessFile, null);
            ChecksumBody checksumBody = this.checksumBody;
            // Set only after every block was written, so a cancelled or failed upload never
            // updates the checksum.
            if (checksumBody != null) {
                checksumBody.setCheckSum(crc32.getValue());
            }
            OcsLog.INSTANCE.w(TAG, () -> "offset=" + this.offset + " size=" + this.uploadSize + " checksum="
                    + (checksumBody != null ? checksumBody.getFileCrcValue() : null) + ' '
                    + FileUtil.INSTANCE.mosaicEAPLogFileName(this.file.getAbsolutePath()));
        } catch (Throwable thrown) {
            // Lets checked exceptions such as ConfigException or the cancellation leave writeTo
            // unchanged, even though it declares no throws clause.
            throw rethrow(thrown);
        }
    }

    // rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds no members; it only exists as the static Companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
