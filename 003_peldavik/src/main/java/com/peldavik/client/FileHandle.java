package com.peldavik.client;

import com.peldavik.foundation.buffer.ReusableBuffer;

/** A file opened for writing; written sequentially from its start offset. */
public interface FileHandle extends AutoCloseable {

    /** Writes the buffer's remaining bytes at the current position. The caller keeps the buffer. */
    void write(ReusableBuffer data);

    /** Writes what is still buffered and closes the file. */
    @Override
    void close();
}
