package com.peldavik.s3.backend.filesystem;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Wrapper that hashes chunks in the background, one chunk at a time. The wait metric only
 * covers the moments in which the caller waits for a pending hash operation to complete.
 */
class AsyncHasher implements Hasher {

    final Md5Hasher delegate;
    private final ExecutorService executor;
    /**
     * At most one chunk is in flight. Each call first waits for it, so chunks reach the delegate
     * in submission order and never concurrently.
     */
    private Future pendingTask;
    private volatile boolean finished;

    AsyncHasher(ExecutorService executor, Md5Hasher delegate) {
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void update(final ReusableBuffer chunk) {
        awaitPending();
        // The chunk is hashed on another thread. The caller must keep it unchanged until the next
        // update, digest or close returns.
        if (chunk != null)
            pendingTask = executor.submit(() -> delegate.update(chunk));
    }

    @Override
    public byte[] digest() {
        assert !finished;
        finished = true;

        awaitPending();
        return delegate.digest();
    }

    @Override
    public void close() {
        try {
            awaitPending();
        } finally {
            delegate.close();
        }
    }

    @SneakyThrows
    private void awaitPending() {
        final LatencyTimer timer = HasherFactory.hashLatency.startTimer(HashOperation.WAIT.toString());
        try {
            if (pendingTask != null) {
                try {
                    pendingTask.get();
                } catch (InterruptedException | ExecutionException ex) {
                    // The interrupt flag is restored only for an interrupt. @SneakyThrows lets the
                    // checked IOException escape update, digest and close.
                    if (ex instanceof InterruptedException)
                        Thread.currentThread().interrupt();
                    throw new IOException(ex);
                }
                // This is cleared only after success. A failed task stays pending, so every later
                // call rethrows the same failure.
                pendingTask = null;
            }
        } finally {
            timer.stop();
        }
    }
}
