/*
 * Serves a byte range of a natively opened file through one pooled buffer: fill refills it with at
 * most bufferSize bytes per native read, the read methods take bytes from it, and close returns it
 * to the pool before closing the native handle. All public methods synchronize on the instance.
 */
package com.peldavik.client;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$UserCredentials;

/**
 * Reads the byte range [start, end) of a file opened through the native client, bufferSize bytes
 * per native read. The stream ends at end or at the end of the file.
 */
class ReadableFileHandle extends ReadableFile {
    private final RPC$UserCredentials credentials;
    private final JniClient client;
    private final long handle;
    private final int bufferSize;
    private final long end;
    private long position;
    private ReusableBuffer buffer;
    private boolean eof;
    private boolean closed;

    ReadableFileHandle(RPC$UserCredentials credentials, JniClient client, long handle, int bufferSize,
            long start, long end) {
        this.credentials = credentials;
        this.client = client;
        this.handle = handle;
        this.bufferSize = bufferSize;
        this.position = start;
        this.end = end;
    }

    /** Makes bytes available in the buffer; false at the end of the range. */
    private boolean fill() {
        if (buffer != null && buffer.remaining() > 0) {
            return true;
        }
        if (eof || closed || position >= end) {
            return false;
        }
        if (buffer == null) {
            buffer = BufferPool.allocate(bufferSize);
        }
        // Caps the chunk at the bytes left in the range: with bufferSize 4096, start 0 and end
        // 10000, the reads are 4096, 4096 and 1808 bytes.
        int maxBytes = (int) Math.min(bufferSize, end - position);
        client.readFile(handle, buffer, position, maxBytes);
        // The buffer's remaining count after readFile is taken as the number of bytes read; zero
        // marks the end of the file before end.
        int read = buffer.remaining();
        if (read == 0) {
            eof = true;
            return false;
        }
        position += read;
        return true;
    }

    @Override
    public synchronized int read() {
        if (!fill()) {
            return -1;
        }
        // Masking yields 0 to 255, so a byte of value -1 is not mistaken for the end of the
        // stream.
        return buffer.getBuffer().get() & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public synchronized int available() {
        return buffer == null ? 0 : buffer.remaining();
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // Set before releasing anything, so a second close does nothing even if closeFile failed,
        // and later reads return -1.
        closed = true;
        if (buffer != null) {
            BufferPool.free(buffer);
            buffer = null;
        }
        client.closeFile(credentials, handle);
    }
}
