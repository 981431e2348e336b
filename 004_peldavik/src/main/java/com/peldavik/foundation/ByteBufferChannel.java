/*
 * Wraps a ByteBuffer as a seekable channel that is always open and whose close does nothing; reads
 * and writes advance one shared position, while size and truncate work on the limit. The
 * constructor duplicates the buffer, so content is shared with the caller's buffer but position
 * and limit move independently.
 */
package com.peldavik.foundation;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Simple implementation of a ByteBuffer-wrapping channel. Provides limit and position access
 * to the underlying buffer.
 */
public class ByteBufferChannel implements SeekableByteChannel {
    private final ByteBuffer buffer;

    public ByteBufferChannel(ByteBuffer buffer) {
        this.buffer = buffer.duplicate();
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public long size() {
        return buffer.limit();
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        buffer.limit((int) size);
        return this;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        buffer.position((int) newPosition);
        return this;
    }

    @Override
    public long position() {
        return buffer.position();
    }

    @Override
    public int read(ByteBuffer dst) {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        final int originalLimit = buffer.limit();
        // Caps the limit at what dst can take so put copies no more, e.g. position 10, limit 100
        // and 16 free bytes in dst give limit 26, return 16 and position 26.
        buffer.limit(Math.min(buffer.limit(), buffer.position() + (dst.limit() - dst.position())));
        final int length = buffer.remaining();
        dst.put(buffer);
        buffer.limit(originalLimit);
        return length;
    }

    @Override
    public int write(ByteBuffer dst) {
        final int length = dst.remaining();
        buffer.put(dst);
        return length;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

}
