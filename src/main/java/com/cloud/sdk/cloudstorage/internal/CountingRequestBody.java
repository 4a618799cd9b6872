/*
 * Wraps an OkHttp request body so every chunk written to the network passes through a forwarding
 * sink. Before each chunk the sink asks the cancel handler whether to stop, and after it reports
 * the running byte total to the progress handler. Content length and media type are delegated
 * unchanged. Each writeTo builds a fresh counting sink, buffers over it, lets the wrapped body
 * write, then flushes.
 */
package com.cloud.sdk.cloudstorage.internal;

import com.cloud.sdk.cloudstorage.utils.OcsLog;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import kotlin.jvm.functions.Function0;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class CountingRequestBody extends RequestBody {
    private final RequestBody mBody;
    private final IProgressHandler mProgress;
    private final ICancelHandler mCancelHandler;

    public CountingRequestBody(RequestBody body, IProgressHandler progress, ICancelHandler cancelHandler) {
        mBody = body;
        mProgress = progress;
        mCancelHandler = cancelHandler;
    }

    @Override
    public long contentLength() throws IOException {
        return this.mBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return this.mBody.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Buffering over the counting sink makes write calls arrive in buffered chunks rather than
        // one per small write of the body, so progress and cancel checks run per chunk.
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        this.mBody.writeTo(bufferedSink);
        // The flush pushes the last partial chunk through the counting sink; without it those
        // bytes would be neither sent nor counted.
        bufferedSink.flush();
    }

    final class CountingSink extends ForwardingSink {
        
        /**
         * Running total for one writeTo call; because writeTo creates a new CountingSink each
         * time, a repeated write starts again from zero.
         */
        long mBytesWritten;
        
        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, final long byteCount) throws IOException {
            // Abort the upload as soon as the owner reports it cancelled
            if (mCancelHandler != null && mCancelHandler.isCancelled()) {
                // The cancel check runs before the chunk is forwarded, and the thrown exception
                // propagates out of writeTo, so no bytes of this chunk reach the delegate.
                source.close();
                throw new ICancelHandler.CancellationException();
            }

            super.write(source, byteCount);
            this.mBytesWritten += byteCount;

            // Read into a final local so the lazy log message can capture it; the message string
            // is only built when the logger invokes it.
            final long contentLength = CountingRequestBody.this.contentLength();
            OcsLog.INSTANCE.i("CountingSink", new Function0<String>() {
                public final String invoke() {
                    return "mBytesWritten=" + CountingSink.this.mBytesWritten + ", contentLength=" + contentLength + " byteCount=" + byteCount;
                }
            });
            
            IProgressHandler progressHandler = CountingRequestBody.this.mProgress;
            if (progressHandler != null) {
                // Receives the cumulative count, e.g. after two chunks of 8192 bytes it is called
                // with 16384.
                progressHandler.onProgress(this.mBytesWritten, CountingRequestBody.this.contentLength());
            }
            
        }
    }
}
