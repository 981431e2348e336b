package com.peldavik.log;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.File;
import java.util.List;

/** A log file that entries are appended to. */
public interface WritableLogFile {
    long getSize();

    File getFile();

    /** Cuts the file to offset and closes it. */
    void truncate(long offset) throws ErrorResponseException;

    /** Appends the remaining bytes of the buffers and returns their number. */
    long append(List<ReusableBuffer> buffers) throws ErrorResponseException;

    void close();

    boolean isClosed();
}
