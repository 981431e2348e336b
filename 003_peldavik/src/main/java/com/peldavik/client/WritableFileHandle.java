/*
 * Buffers sequential writes to a natively opened file: write copies the caller's bytes into a
 * pooled buffer, flush writes a full or final buffer at the running offset and frees it, and close
 * flushes and then closes the native handle. Methods that touch the buffer or the offset
 * synchronize on the instance.
 */
package com.peldavik.client;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$UserCredentials;

import java.nio.ByteBuffer;

/**
 * A file opened through the native client for writing. Data is collected in a direct buffer of
 * up to bufferSize bytes and written when it is full and on close.
 */
class WritableFileHandle implements FileHandle {
    private final RPC$UserCredentials credentials;
    private final JniClient client;
    private final long handle;
    private final int bufferSize;
    private ReusableBuffer pending;
    private long offset;
    private boolean closed;

    WritableFileHandle(RPC$UserCredentials credentials, JniClient client, long handle, int bufferSize, long offset) {
        this.credentials = credentials;
        this.client = client;
        this.handle = handle;
        this.bufferSize = bufferSize;
        this.offset = offset;
    }

    @Override
    public synchronized void write(ReusableBuffer data) {
        if (closed) {
            throw new IllegalStateException("File handle already closed");
        }
        // A duplicate leaves the caller's buffer position unchanged.
        ByteBuffer source = data.getBuffer().duplicate();
        while (source.hasRemaining()) {
            if (pending == null) {
                pending = BufferPool.allocate(bufferSize);
                pending.clear();
            }
            ByteBuffer target = pending.getBuffer();
            int n = Math.min(source.remaining(), target.remaining());
            // A slice limited to n bytes keeps put from overflowing the target. With 5 of 8 bytes
            // used and 10 bytes incoming, 3 bytes fill the buffer, it is flushed, and the other 7
            // go to a new buffer.
            ByteBuffer slice = source.duplicate();
            slice.limit(slice.position() + n);
            target.put(slice);
            source.position(source.position() + n);
            if (!target.hasRemaining()) {
                flush();
            }
        }
    }

    private void flush() {
        if (pending == null) {
            return;
        }
        ByteBuffer data = pending.getBuffer();
        data.flip();
        int length = data.remaining();
        try {
            if (length > 0) {
                client.writeFile(handle, offset, data);
                offset += length;
            }
        } finally {
            // Freed even when writeFile throws, so that chunk is dropped and offset does not
            // advance.
            BufferPool.free(pending);
            pending = null;
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set first, so a failed flush is not retried by a second close; closeFile still runs in
        // the finally.
        closed = true;
        try {
            flush();
        } finally {
            client.closeFile(credentials, handle);
        }
    }
}
