package com.peldavik.s3.tempfiles;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Writes the blocks of an upload, in call order, to the object's file.
 */
interface AppendWriter {

    /** Appends the buffer's remaining bytes; null appends nothing. */
    void append(ReusableBuffer buffer);

    /** Writes what is pending and closes the file. */
    void close() throws IOException;
}
