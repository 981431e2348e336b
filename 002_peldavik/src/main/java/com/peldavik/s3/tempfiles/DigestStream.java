package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Accumulates the digest of an object's blocks in order.
 */
interface DigestStream {

    /** Adds the buffer's remaining bytes; null ends the input. */
    void update(ReusableBuffer buffer) throws IOException;

    /** The digest of all blocks added; called once. */
    byte[] digest();

    void close();
}
