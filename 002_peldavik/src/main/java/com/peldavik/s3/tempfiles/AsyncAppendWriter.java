/*
 * Hands each buffer to an executor so that writing overlaps the caller's work. At most one write
 * is in flight: every append and the close first wait for the previous task, so buffers reach the
 * stream in call order.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricTimer;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class AsyncAppendWriter implements AppendWriter {

    final SyncAppendWriter syncWriter;

    private final ExecutorService executor;
    /**
     * The single in-flight write, or null when there is none. Its result is read as an
     * IOException, where null means success.
     */
    private Future pendingWrite;

    AsyncAppendWriter(SyncAppendWriter syncWriter, ExecutorService executor) {
        this.syncWriter = syncWriter;
        this.executor = executor;
    }

    @Override
    public void append(ReusableBuffer buffer) {
        // Waiting first keeps writes ordered and bounds memory to one pending buffer. A null
        // buffer submits nothing, which makes the call a plain flush.
        awaitPendingWrite();
        if (buffer != null) {
            pendingWrite = executor.submit(new AppendTask(this, buffer));
        }
    }

    @Override
    public void close() {
        try {
            awaitPendingWrite();
        } finally {
            // The stream is closed even if the last pending write failed, and that failure still
            // propagates.
            syncWriter.close();
        }
    }

    /**
     * SneakyThrows lets the checked IOException leave append and close without a throws clause.
     * The WAIT time is recorded even when nothing is pending.
     */
    @SneakyThrows
    private void awaitPendingWrite() {
        MetricTimer timer = AppendWriterFactory.appendLatencyMetric.start();
        try {
            if (pendingWrite != null) {
                try {
                    IOException ioException = (IOException) pendingWrite.get();
                    if (ioException != null) {
                        throw ioException;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    throw new IOException(e);
                }
                // Cleared only after success. If get throws, the future stays set, so a later call
                // waits on it again and sees the same failure.
                pendingWrite = null;
            }
        } finally {
            timer.stop(AppendOperation.WAIT.toString());
        }
    }
}
