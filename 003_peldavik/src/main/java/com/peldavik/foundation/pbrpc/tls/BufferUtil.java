package com.peldavik.foundation.pbrpc.tls;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;

/**
 * Copying between buffers for the TLS connection.
 */
final class BufferUtil {

    private BufferUtil() {
    }

    /** Copies as much of src as fits into dst; returns the number of bytes copied. */
    static int copyTo(ByteBuffer dst, ByteBuffer src) {
        int n = Math.min(dst.remaining(), src.remaining());
        if (n > 0) {
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + n);
            dst.put(part);
            src.position(src.position() + n);
        }
        return n;
    }

    /** Fills the destinations in order from src. */
    static int copyTo(ByteBuffer[] dsts, ByteBuffer src) {
        int total = 0;
        for (ByteBuffer dst : dsts) {
            if (!src.hasRemaining()) {
                break;
            }
            total += copyTo(dst, src);
        }
        return total;
    }

    /** As copyTo(ByteBuffer[], ByteBuffer); a null source copies nothing. */
    static int copyTo(ByteBuffer[] dsts, ReusableBuffer src) {
        return src == null ? 0 : copyTo(dsts, src.getBuffer());
    }

    static boolean hasRemaining(ByteBuffer[] buffers) {
        for (ByteBuffer b : buffers) {
            if (b.hasRemaining()) {
                return true;
            }
        }
        return false;
    }

    static long remaining(ByteBuffer[] buffers) {
        long total = 0;
        for (ByteBuffer b : buffers) {
            total += b.remaining();
        }
        return total;
    }
}
