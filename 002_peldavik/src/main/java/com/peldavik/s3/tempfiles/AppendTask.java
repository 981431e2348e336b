package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Appends one buffer through the writer's synchronous writer. A failure is returned as the result,
 * not thrown.
 */
class AppendTask implements Callable<IOException> {

    private final AsyncAppendWriter writer;
    private final ReusableBuffer buffer;

    AppendTask(AsyncAppendWriter writer, ReusableBuffer buffer) {
        this.writer = writer;
        this.buffer = buffer;
    }

    @Override
    public IOException call() {
        try {
            writer.syncWriter.append(buffer);
            return null;
        } catch (Exception e) {
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
