package com.peldavik.s3.upload;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.s3.backend.filesystem.Hasher;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Hands the buffers of an upload to a digest on a sequential executor, so hashing runs beside the
 * transfer but in upload order.
 */
class BufferConsumer implements Hasher {

    final Hasher accumulator;
    private final Executor executor;

    /** @param executor must run its tasks one at a time in submission order. */
    BufferConsumer(Hasher accumulator, Executor executor) {
        this.accumulator = accumulator;
        this.executor = executor;
    }

    @Override
    public void update(ReusableBuffer buffer) {
        final ReusableBuffer view = buffer.createViewBuffer();
        executor.execute(() -> {
            try {
                new BufferWriteTask(this, view).run();
            } finally {
                BufferPool.free(view);
            }
        });
    }

    @Override
    public byte[] digest() {
        // Queued behind every update, so the result covers all of them.
        FutureTask<byte[]> result = new FutureTask<>(accumulator::digest);
        executor.execute(result);
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    @Override
    public void close() {
        executor.execute(accumulator::close);
    }
}
