/*
 * Exposes the unread bytes of a ReusableBuffer as an InputStream, advancing the buffer's own
 * position as bytes are read.
 */
package com.peldavik.foundation.buffer;

import java.io.InputStream;

/**
 * This InputStream is for a ReusableBuffer.
 */
public class ReusableBufferInputStream extends InputStream {

    private final ReusableBuffer buffer;

    /**
     * @param buffer The buffer whose content to return by this InputStream.
     */
    public ReusableBufferInputStream(ReusableBuffer buffer) {
        assert (buffer != null);
        this.buffer = buffer;
    }

    @Override
    public int read() {
        if (buffer.hasRemaining()) {
            // Masking gives 0 to 255, so a byte 0xFF is not mistaken for end of stream (-1).
            return buffer.get() & 0xFF;
        } else {
            return -1;
        }

    }

    @Override
    public int read(byte[] b, int off, int len) {

        int remaining = buffer.remaining();
        if (remaining == 0) {
            return -1;

        } else {
            // Reads at most what remains, e.g. with 10 bytes left and len 4 it returns 4.
            int bytesToRead = ((remaining >= len) ? len : remaining);

            buffer.get(b, off, bytesToRead);

            return bytesToRead;
        }

    }

}
