/*
 * Writes log buffers into a file mapped into memory at a fixed size, keeping the logical end of
 * the log in the mapped buffer's position. The constructor maps the file and finds where writing
 * resumes. write copies buffers at that position and persists them, either through force or
 * through non-draining Pmem copies followed by one drain. close forces, unmaps and shrinks the
 * file to the position, and truncate ends by calling close. After either, only isClosed and
 * getFile may be used.
 */
package com.peldavik.log.batch;

import com.google.common.base.Preconditions;
import com.peldavik.bridge.Pmem;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.db.file.mapped.LogFileStore;
import com.peldavik.db.log.entry.LogEntryException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricGroup;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

public class MmapLogWriter implements LogWriter {
    /**
     * Only requests pmem; it is enabled when libpmem is present and the path contains "pmem", or
     * when FORCE_PMEM_API is set.
     */
    private static final BooleanConstant USE_PMEM_API =
            new BooleanConstant("db.log.usePmemApi", false);

    private static final BooleanConstant FORCE_PMEM_API =
            new BooleanConstant("db.log.forcePmemApi", false);

    /**
     * 512L*1024*1024 is 536,870,912 bytes, the length every open file is mapped at.
     */
    private static final LongConstant MAPPED_FILE_SIZE =
            new LongConstant("db.log.mappedFileSize", 512L*1024*1024);

    /**
     * Read buffer size used only by scanValidLength's LogFileChannel.
     */
    private static final LongConstant MAPPED_FILE_BUFFER_SIZE =
            new LongConstant("db.log.mappedFileBufferSize", 8L*1024*1024);

    private final File file;
    private final MetricGroup metricGroup;

    private final LogFileStore store;
    private final int bufferSize;
    /**
     * Its position is the end of the log: getSize reports it, write appends at it, and truncate
     * and close cut the file to it. It is null once closed.
     */
    private MappedByteBuffer mappedBuffer;
    private boolean pmemEnabled;

    @SneakyThrows
    public MmapLogWriter(File file, MetricGroup metricGroup) {
        this.file = file;
        this.metricGroup = metricGroup;
        this.store = LogFileStore.INSTANCE;
        bufferSize = (int) MAPPED_FILE_BUFFER_SIZE.get();

        try (RandomAccessFile rf = new RandomAccessFile(file, "rw")) {
            // A file already at the mapped size may be padded, so its length does not show where
            // the data ends; the scan finds that point by reading entries.
            if (file.length() == MAPPED_FILE_SIZE.get()) {
                mappedBuffer = rf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, file.length());

                int position = scanValidLength();

                mappedBuffer.position(position);
            } else {
                // Any other length is taken as the end of the data: a 4096-byte file is grown to
                // the mapped size and writing resumes at 4096.
                long oldSize = (int) file.length();

                rf.setLength(MAPPED_FILE_SIZE.get());
                mappedBuffer = rf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, file.length());
                mappedBuffer.position((int) oldSize);
            }

            // Buffer positions are ints, so the mapped length must fit in one; a failure here
            // throws IllegalArgumentException.
            Preconditions.checkArgument(file.length() < Integer.MAX_VALUE);

            if (USE_PMEM_API.get()) {
                if ((Pmem.hasPmemSupport() && file.getAbsolutePath().contains("pmem")) ||
                        FORCE_PMEM_API.get()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Enabling pmem access for log file %s", file);
                    pmemEnabled = true;
                } else {
                    // The writer keeps working and uses force-based writes instead.
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Can't enable pmem access. libpmem found: %b. Log file %s on pmem: %b",
                            Pmem.hasPmemSupport(), file, Pmem.isPmem(mappedBuffer,
                                    mappedBuffer.capacity()));
                }
            }
        } catch (IOException e) {
            // @SneakyThrows lets this checked exception leave the constructor without a throws
            // clause.
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    /** Returns the position after the last log entry that can be read from the file. */
    private int scanValidLength() {
        // Reads buffers one after another until readBuffer returns null or a read fails, and
        // returns the channel position at that point. Each buffer is freed at once because only
        // the position matters.
        LogFileChannel channel = null;
        ReusableBuffer buffer =  null;
        try {
            channel = new LogFileChannel(file.getAbsolutePath(), 0, bufferSize);

            do {
                buffer = channel.readBuffer();

                if (buffer == null) {
                    return (int) channel.getPosition();
                } else {
                    BufferPool.free(buffer);
                    buffer = null;
                }
            } while (true);
        } catch (LogEntryException e) {
            // An unreadable entry ends the scan just like the end of the data, so a damaged tail
            // is left past the write position.
            return (int) channel.getPosition();
        } catch (ErrorResponseException e) {
            return (int) channel.getPosition();
        } finally {
            // buffer is set to null after each free, so this frees only a buffer not yet freed.
            if (buffer != null) {
                BufferPool.free(buffer);
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    // A close failure is only printed, and the scan result still stands.
                    e.printStackTrace();
                }
            }
        }
    }

    /** Returns the current write position in the mapped log file. */
    @Override
    public long getSize() {
        // This is the write position, not the file length, which stays at the mapped size while
        // the file is open.
        return mappedBuffer.position();
    }

    @Override
    public File getFile() {
        return file;
    }

    /** Truncates the specified log file to the desired size. */
    @Override
    public void truncate(long size) {
        Preconditions.checkArgument(size >= 0 && size < Integer.MAX_VALUE);

        // Bytes between the new size and the current position; a size past the position trips the
        // assertion.
        long toZero = mappedBuffer.position() - size;
        assert toZero >= 0 : toZero;

        mappedBuffer.position((int) size);
        // Zeroes the cut-off bytes; for a position of 1000 and a size of 600, it clears 400 bytes.
        for (int i = 0; i < toZero; i++) {
            mappedBuffer.put((byte) 0);
        }
        mappedBuffer.force();
        // put moved the position back to its old value, so it is reset to the new size.
        mappedBuffer.position((int) size);
        // The writer is closed next, and close shrinks the file to this size.
        metricGroup.setValue(size);

        // closing will set size to current position
        close();
    }

    /** Appends the buffers at the current position of this log file. The buffers are not freed;
     * the caller must free them. */
    @Override
    public long write(List<ReusableBuffer> buffers) {
        Iterator<ReusableBuffer> it;
        long totalWritten = 0;

        it = buffers.iterator();
        // The copy gets absolute offsets, so the mapped position is advanced by hand. One drain at
        // the end persists every copy.
        if (pmemEnabled) {
            while (it.hasNext()) {
                ReusableBuffer buf = it.next();
                int size = buf.remaining();
                ByteBuffer byteBuffer = buf.getBuffer();

                Pmem.putNoDrain(mappedBuffer, mappedBuffer.position(), byteBuffer,
                        byteBuffer.position(), size);
                mappedBuffer.position(mappedBuffer.position() + size);
                totalWritten += size;
            }
            Pmem.drain();
        } else {
            while (it.hasNext()) {
                ReusableBuffer buf = it.next();
                // size is read first because put consumes the source buffer's remaining bytes.
                int size = buf.remaining();

                mappedBuffer.put(buf.getBuffer());
                totalWritten += size;
            }
            // One force per call flushes all the buffers written.
            mappedBuffer.force();
        }

        metricGroup.setValue(mappedBuffer.position());
        return totalWritten;
    }

    @Override
    public void close() {
        try {
            mappedBuffer.force();
            // Read before unmapping, since the buffer cannot be used after that.
            long size = mappedBuffer.position();
            store.unmap(mappedBuffer);
            try (RandomAccessFile rf = new RandomAccessFile(file, "rw")) {
                // Removes the padding up to the mapped size, so the next open sees the true length
                // and resumes there without a scan.
                rf.setLength(size);
            }
            // Reached only if every step succeeded; after a failure the buffer stays set and
            // isClosed returns false.
            mappedBuffer = null;
        } catch (ErrorResponseException | IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not close log file %s: %s", file, e.getMessage());
        }
    }

    @Override
    public boolean isClosed() {
        return mappedBuffer == null;
    }
}
