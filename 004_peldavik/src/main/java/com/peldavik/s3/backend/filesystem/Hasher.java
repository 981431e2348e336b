package com.peldavik.s3.backend.filesystem;

import com.peldavik.foundation.buffer.ReusableBuffer;

/**
 * Accumulates the digest of an object's data, chunk by chunk in order.
 */
public interface Hasher {

    /** Adds the chunk's remaining bytes; null is ignored. The caller keeps the chunk. */
    void update(ReusableBuffer chunk);

    /** The digest of all chunks added; may be called once. */
    byte[] digest();

    /** Ends the digest if it was never asked for. */
    void close();
}
