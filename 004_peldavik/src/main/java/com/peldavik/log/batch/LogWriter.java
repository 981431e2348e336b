/*
 * Declares an appender of buffer lists to a log file, with size, truncation and close. create
 * returns MmapLogWriter when the db.log.mmapLogWriter flag is true and FileLogWriter otherwise, so
 * the flag chooses the implementation when each writer is created.
 */
package com.peldavik.log.batch;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricGroup;

import java.io.File;
import java.util.List;

/** Appends log entries to a log file. */
public interface LogWriter {
    BooleanConstant USE_MMAP = new BooleanConstant("db.log.mmapLogWriter", false);

    static LogWriter create(File file, MetricGroup metricGroup) throws ErrorResponseException {
        if (USE_MMAP.get()) {
            return new MmapLogWriter(file, metricGroup);
        } else {
            return new FileLogWriter(file, metricGroup);
        }
    }

    void close();

    boolean isClosed();

    long getSize();

    File getFile();

    void truncate(long size) throws ErrorResponseException;

    long write(List<ReusableBuffer> buffers) throws ErrorResponseException;
}
