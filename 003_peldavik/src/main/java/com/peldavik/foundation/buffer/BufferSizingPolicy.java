package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;

/**
 * Creates the direct buffers a pool hands out and takes back those it does not keep.
 */
public interface BufferSizingPolicy {

    ByteBuffer allocateDirect(int capacity);

    void release(ByteBuffer buffer);
}
