package com.peldavik.foundation;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class ByteBufferChannel implements SeekableByteChannel {

    private final ByteBuffer content;

    public ByteBufferChannel(final ByteBuffer content) {
        // Shares the bytes but keeps its own position and limit, so the caller's buffer indices
        // are unaffected.
        this.content = content.duplicate();
    }

    @Override
    public void close() {
        // nothing to close
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public long size() {
        // Size is the limit, not the capacity, so truncate shrinks it.
        return content.limit();
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        content.limit((int)size);
        return this;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        content.position((int)newPosition);
        return this;
    }

    @Override
    public long position() {
        return content.position();
    }

    @Override
    public int read(ByteBuffer to) {
        // Caps the read to the free space in "to". For example, position 10, limit 100 and 30
        // bytes free copy 30 bytes. Returns -1 once nothing remains.
        if (!content.hasRemaining()) {
            return -1;
        }
        int oldLimit = content.limit();
        int maxRead = to.limit() - to.position();
        content.limit(Math.min(content.limit(), content.position() + maxRead));
        int read = content.remaining();
        to.put(content);
        content.limit(oldLimit);
        return read;
    }

    @Override
    public int write(ByteBuffer from) {
        // Copies the remaining bytes of "from"; overflow throws BufferOverflowException.
        int written = from.remaining();
        content.put(from);
        return written;
    }

    public ByteBuffer getBuffer() {
        return content;
    }
}
