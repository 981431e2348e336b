package com.peldavik.s3.upload;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.auth.AuthContext;
import com.peldavik.s3.auth.AuthErrors;
import com.peldavik.s3.auth.NotReadyException;
import com.peldavik.s3.backend.filesystem.Hasher;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Moves a request body into an upload: the body is read without blocking as the container reports
 * data (a body that is not a request stream is read at once), each chunk goes to the digest and to the data sink, and the callback learns the outcome
 * once the whole body has arrived and is written.
 */
class ChunkedUploader implements ReadListener {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final AuthContext request;
    private final InputStream body;
    private final DataSink sink;
    private final Hasher md5State;
    private final Callback callback;
    private final long contentLength;
    private final byte[] chunk = new byte[CHUNK_SIZE];
    private final AtomicBoolean finished = new AtomicBoolean();
    private long received;

    /**
     * Starts the transfer; it continues in the container's threads.
     *
     * @throws IllegalArgumentException if the body is not a request body or is too large.
     */
    ChunkedUploader(AuthContext request, InputStream body, DataSink sink,
                    Hasher md5State, Callback callback) throws S3Exception, IOException {
        if (body == null) {
            throw new IllegalArgumentException("No request body");
        }
        if (request.getContentLength() > S3Limits.maxContentLength.get()) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        this.request = request;
        this.body = body;
        this.sink = sink;
        this.md5State = md5State;
        this.callback = callback;
        this.contentLength = request.getContentLength();
        if (body instanceof ServletInputStream) {
            ((ServletInputStream) body).setReadListener(this);
        } else {
            // e.g. the file of a form upload, already received: moved at once
            onDataAvailable();
        }
    }

    private boolean isReady() {
        return !(body instanceof ServletInputStream) || ((ServletInputStream) body).isReady();
    }

    @Override
    public void onDataAvailable() throws IOException {
        try {
            while (!finished.get() && isReady()) {
                int n = body.read(chunk, 0, chunk.length);
                if (n < 0) {
                    complete();
                    return;
                }
                if (n == 0) {
                    continue;
                }
                received += n;
                if (received > contentLength) {
                    fail(new S3Exception(S3ErrorCode.InvalidArgument));
                    return;
                }
                ReusableBuffer buffer = BufferPool.allocate(n);
                try {
                    buffer.put(chunk, 0, n).flip();
                    md5State.update(buffer);
                    sink.write(buffer);
                } finally {
                    BufferPool.free(buffer);
                }
            }
        } catch (NotReadyException e) {
            // wait for the next onDataAvailable
        } catch (Throwable t) {
            onError(t);
        }
    }

    @Override
    public void onAllDataRead() {
        complete();
    }

    @Override
    public void onError(Throwable t) {
        if (t instanceof AuthErrors) {
            fail(new S3Exception(S3ErrorCode.SignatureDoesNotMatch, t));
        } else if (t instanceof S3Exception) {
            fail((S3Exception) t);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Upload of request %s failed: %s", request.getRequestId(), t);
            fail(new S3Exception(S3ErrorCode.IncompleteBody, t));
        }
    }

    private void complete() {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        if (received != contentLength) {
            sink.finish(false, ignored -> callback.onFailure(new S3Exception(S3ErrorCode.IncompleteBody)));
            return;
        }
        sink.finish(true, failure -> {
            if (failure == null) {
                callback.onComplete();
            } else {
                callback.onFailure(new S3Exception(S3ErrorCode.InternalError, failure));
            }
        });
    }

    private void fail(S3Exception e) {
        if (finished.compareAndSet(false, true)) {
            sink.finish(false, ignored -> callback.onFailure(e));
        }
    }
}
