package com.peldavik.s3.upload;

import com.peldavik.client.FileHandle;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Writes the buffers of one upload to its open file, one at a time in upload order. The first
 * failure is kept; later buffers are dropped and the failure is reported by finish.
 */
class DataSink {

    private final FileHandle handle;
    private final long contentLength;
    private final Executor executor;
    private long written;
    private Throwable failure;

    DataSink(FileHandle handle, long contentLength, Executor executor) {
        this.handle = handle;
        this.contentLength = contentLength;
        this.executor = executor;
    }

    /** Queues the buffer's bytes; the caller keeps its buffer. */
    void write(ReusableBuffer buffer) {
        final ReusableBuffer view = buffer.createViewBuffer();
        executor.execute(() -> {
            try {
                if (failure == null) {
                    written += view.remaining();
                    handle.write(view);
                }
            } catch (Throwable t) {
                failure = t;
            } finally {
                BufferPool.free(view);
            }
        });
    }

    /**
     * Closes the file after all queued writes and hands the first failure, or null, to done.
     * Fewer bytes than the announced length count as a failure when complete is set.
     */
    void finish(boolean complete, Consumer<Throwable> done) {
        executor.execute(() -> {
            try {
                handle.close();
            } catch (Throwable t) {
                if (failure == null) {
                    failure = t;
                }
            }
            if (failure == null && complete && written != contentLength) {
                failure = new IllegalStateException(
                        "Wrote " + written + " of " + contentLength + " bytes");
            }
            done.accept(failure);
        });
    }
}
