package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pooled ByteBuffer with a reference count. A root buffer is a window of {@code size} bytes on
 * a pool buffer; view buffers share its bytes and hold a reference on the root. The pool buffer
 * goes back to its pool when the root and all its views have been freed.
 */
public final class ReusableBuffer {

    /** The window the buffer's users read and write. */
    private final ByteBuffer buffer;

    /** The pool buffer of a root buffer; null for a view. */
    private final ByteBuffer parentBuffer;

    /** The buffer a view was created from; null for a root buffer. */
    final ReusableBuffer viewParent;

    /** Offset of this buffer's first byte in the pool buffer. */
    private final int offsetInParent;

    /** References on this buffer: 1 for itself plus one per live view created from it. */
    final AtomicInteger refCount = new AtomicInteger(1);

    private final BufferPool2 pool;

    private volatile boolean freed;

    /**
     * A root buffer of {@code size} bytes on the pool buffer {@code parent}.
     */
    public ReusableBuffer(ByteBuffer parent, int size, BufferPool2 pool) {
        parent.position(0).limit(size);
        this.buffer = parent.slice();
        parent.clear();
        this.parentBuffer = parent;
        this.viewParent = null;
        this.offsetInParent = 0;
        this.pool = pool;
    }

    private ReusableBuffer(ReusableBuffer viewParent, int from, int to) {
        ByteBuffer d = viewParent.buffer.duplicate();
        d.position(from).limit(to);
        this.buffer = d.slice();
        this.parentBuffer = null;
        this.viewParent = viewParent;
        this.offsetInParent = viewParent.offsetInParent + from;
        this.pool = viewParent.pool;
        viewParent.refCount.incrementAndGet();
    }

    /**
     * A view on bytes [0, limit) of this buffer, with its own position and limit. It must be freed
     * like any other buffer.
     */
    public ReusableBuffer createViewBuffer() {
        checkBufferNotFreed();
        return new ReusableBuffer(this, 0, buffer.limit());
    }

    /** A view on the remaining bytes [position, limit) of this buffer. */
    public ReusableBuffer createRemainingViewBuffer() {
        checkBufferNotFreed();
        return new ReusableBuffer(this, buffer.position(), buffer.limit());
    }

    /** Drops this buffer's reference. Only BufferPool.free calls this. */
    void freeBuffer() {
        if (freed) {
            throw new IllegalStateException("buffer freed twice: " + this);
        }
        freed = true;
        release();
    }

    private void release() {
        if (refCount.decrementAndGet() == 0) {
            if (viewParent != null) {
                viewParent.release();
            } else {
                pool.release(this);
            }
        }
    }

    public void checkBufferNotFreed() {
        if (freed) {
            throw new IllegalStateException("buffer was already freed: " + this);
        }
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** The pool buffer of this root buffer. */
    public ByteBuffer getParent() {
        return parentBuffer;
    }

    /** The pool buffer this buffer or view lies in. */
    public ByteBuffer getOriginalParent() {
        ReusableBuffer b = this;
        while (b.viewParent != null) {
            b = b.viewParent;
        }
        return b.parentBuffer;
    }

    public int getOffsetFromOriginalParent() {
        return offsetInParent;
    }

    public BufferPool2 getBufferPool() {
        return pool;
    }

    public int capacity() {
        return buffer.capacity();
    }

    public int position() {
        return buffer.position();
    }

    public ReusableBuffer position(int newPosition) {
        buffer.position(newPosition);
        return this;
    }

    public int limit() {
        return buffer.limit();
    }

    public ReusableBuffer limit(int newLimit) {
        buffer.limit(newLimit);
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public ReusableBuffer flip() {
        buffer.flip();
        return this;
    }

    public ReusableBuffer clear() {
        buffer.clear();
        return this;
    }

    public ReusableBuffer compact() {
        buffer.compact();
        return this;
    }

    /** Whether all bytes between position and limit are zero. */
    public boolean isZero() {
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            if (buffer.get(i) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isDirect() {
        return buffer.isDirect();
    }

    public byte[] array() {
        return buffer.array();
    }

    public byte get() {
        return buffer.get();
    }

    public ReusableBuffer get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
        return this;
    }

    public int getInt() {
        return buffer.getInt();
    }

    public long getLong() {
        return buffer.getLong();
    }

    public ReusableBuffer put(byte b) {
        buffer.put(b);
        return this;
    }

    public ReusableBuffer put(byte[] src) {
        buffer.put(src);
        return this;
    }

    public ReusableBuffer put(byte[] src, int offset, int length) {
        buffer.put(src, offset, length);
        return this;
    }

    public ReusableBuffer put(ByteBuffer src) {
        buffer.put(src);
        return this;
    }

    /** Copies the remaining bytes of {@code src} and advances its position. */
    public ReusableBuffer put(ReusableBuffer src) {
        buffer.put(src.buffer);
        return this;
    }

    public ReusableBuffer putInt(int value) {
        buffer.putInt(value);
        return this;
    }

    @Override
    public String toString() {
        return "ReusableBuffer(" + buffer.position() + "/" + buffer.limit() + "/" + buffer.capacity()
                + (viewParent != null ? ", view at " + offsetInParent : "") + (freed ? ", freed" : "") + ")";
    }
}
