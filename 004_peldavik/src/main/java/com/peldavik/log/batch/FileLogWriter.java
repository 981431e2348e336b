/*
 * Appends lists of buffers to one log file and forces each append to disk before returning. The
 * writer tracks the file length in size, and every write is placed at that offset. truncate cuts
 * the file and then closes the channel, after which write fails. When a metric group is given, it
 * receives each new size.
 */
package com.peldavik.log.batch;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricGroup;
import com.peldavik.proto.RPC$ErrorType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Appends to a log file through a file channel and forces each write to disk before it returns.
 * The metric group, if any, gets the file size.
 */
public class FileLogWriter implements LogWriter {
    private final File file;
    private final MetricGroup metricGroup;
    private FileChannel channel;
    private long size;

    public FileLogWriter(File file, MetricGroup metricGroup) throws ErrorResponseException {
        this.file = file;
        this.metricGroup = metricGroup;
        try {
            // CREATE without TRUNCATE_EXISTING keeps an existing file's content, and size starts
            // at its current length, so new writes follow it.
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            size = channel.size();
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    @Override
    public void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
        // The channel is cleared even if close threw, so isClosed reports true and write refuses
        // from then on.
        channel = null;
    }

    @Override
    public boolean isClosed() {
        return channel == null;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public File getFile() {
        return file;
    }

    /** Cuts the file to size and closes it. */
    @Override
    public void truncate(long size) throws ErrorResponseException {
        try {
            // size changes only after the truncate succeeds; if it throws, the method exits before
            // close and the channel stays open.
            channel.truncate(size);
            this.size = size;
            report();
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
        close();
    }

    /** Writes the remaining bytes of the buffers at the end of the file; the buffers are not freed. */
    @Override
    public long write(List<ReusableBuffer> buffers) throws ErrorResponseException {
        if (channel == null) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "log file %s is closed", file);
        }
        ByteBuffer[] data = new ByteBuffer[buffers.size()];
        long expected = 0;
        for (int i = 0; i < data.length; i++) {
            // A duplicate has its own position and limit, so writing consumes the copy and leaves
            // the caller's buffers unchanged.
            data[i] = buffers.get(i).getBuffer().duplicate();
            expected += data[i].remaining();
        }
        try {
            long written = 0;
            // The channel is opened without APPEND, so the position is set to the tracked end
            // explicitly before each write.
            channel.position(size);
            // A gathering write may write fewer bytes than asked, so it repeats until the total is
            // reached; buffers with 100 and 50 remaining bytes give expected 150.
            while (written < expected) {
                written += channel.write(data);
            }
            // force(false) flushes the file's content but not necessarily its metadata.
            channel.force(false);
            // size grows only after force succeeds; after an IOException it stays, and the next
            // write starts again at the old end.
            size += written;
            report();
            return written;
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    private void report() {
        if (metricGroup != null) {
            metricGroup.setValue(size);
        }
    }
}
