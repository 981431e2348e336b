/*
 * Adapts a ByteBuffer to an InputStream, consuming its bytes from position to limit.
 */
package com.peldavik.foundation;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a ByteBuffer; reading advances the buffer's position.
 */
public class ByteBufferInputStream extends InputStream {

    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masking returns the byte as 0 to 255, so a 0xff byte is not taken for end of stream.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Returns fewer bytes than asked when fewer remain.
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public int available() {
        return buffer.remaining();
    }
}
