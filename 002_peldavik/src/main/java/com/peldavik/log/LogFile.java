/*
 * Wraps a log file opened read-write together with its native descriptor, and appends batches of
 * direct buffers at an in-memory end offset with one positional gathered write. Around each write
 * it requests range syncs through sync_file_range, using one of two flag pairs chosen from a
 * configuration constant. The tracked size starts at the file length and is reported to the size
 * listener after each append or truncate. Closing sets the descriptor to NO_FD, after which append
 * and truncate throw.
 */
package com.peldavik.log;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.LogSizeListener;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
* Represents a log file on disk for writing and creating log segments. You must close it if done.
*/
public class LogFile implements WritableLogFile {
    /**
     * Read once in each constructor to pick which pair of sync flags the instance uses.
     */
    private static final BooleanConstant synchronousBackpressure = new BooleanConstant(
            "db.log.synchronousBackpressure", false);
    private static final String ACCESS_MODE = "rw";
    private final File file;
    private final LogSizeListener sizeListener;
    private final RandomAccessFile raf;
    /**
     * Native file descriptor of the open file, or {@link #NO_FD} once the file is closed.
     */
    private int fileDescriptor;
    // at the beginning this is the existing size, later it must be incremented on every append
    private long size;
    /**
     * Byte count of the most recent append, used to find that append's range (size -
     * lastAppendSize) for the pre-write sync; zero before the first append.
     */
    private long lastAppendSize;
    // sync_file_range flags applied to the previous append before writing (0 = skip)
    private final int preWriteFlags;
    // sync_file_range flags applied to the bytes just written
    private final int writeFlags;
    private static final int NO_FD = -1;
    /**
     * @param file represents a log file on disk
     */
    LogFile(File file, LogSizeListener sizeListener) throws ErrorResponseException {
        this.file = file;
        this.sizeListener = sizeListener;
        this.fileDescriptor = NO_FD;
        // In this mode the pre-write sync is skipped because its flags are 0, and a different flag
        // value is applied to the written range.
        if (synchronousBackpressure.get()) {
            this.preWriteFlags = 0;
            this.writeFlags = 6;
        } else {
            this.preWriteFlags = 1;
            this.writeFlags = 2;
        }
        try {
            this.raf = new RandomAccessFile(file, ACCESS_MODE);
            this.fileDescriptor = DirectIoFile.getFileDescriptor(raf.getFD());
            // Appends start at the existing file length, so reopening a file continues after its
            // current content.
            this.size = raf.length();
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public void truncate(long offset) throws ErrorResponseException {
        assert offset <= this.file.length() : "truncate to unexpected offset: offset=" + offset + ", size="
                + this.file.length();
        if (fileDescriptor == NO_FD) {
            throw new ErrorResponseException(RpcChecks.error("LogFile is closed"));
        }
        try {
            this.raf.setLength(offset);
            // The file is closed after truncation, so later append or truncate calls on this
            // instance throw; size is still updated and reported.
            this.close();
            this.size = offset;
            sizeListener.onSizeChanged(size);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public long append(List<ReusableBuffer> reusableBuffers) throws ErrorResponseException {
        if (fileDescriptor == NO_FD) {
            throw new ErrorResponseException(RpcChecks.error("LogFile is closed"));
        }
        try {
            if (preWriteFlags != 0) {
                // Sync the range of the previous append before writing the next one.
                DirectIoFile.syncFileRange(fileDescriptor, size - lastAppendSize, lastAppendSize,
                        preWriteFlags);
            }
            int expectedBytesToWrite = 0;
            int actualBytesWritten = 0;
            // Collects the direct buffers for a single positional write at offset size, summing
            // their remaining bytes as the expected count.
            ByteBuffer[] byteBuffers = new ByteBuffer[reusableBuffers.size()];
            assert reusableBuffers instanceof ArrayList : "Use ArrayList for maximum performance";
            for (int i = 0; i < reusableBuffers.size(); i++) {
                ByteBuffer buffer = reusableBuffers.get(i).getBuffer();
                assert buffer.isDirect();
                byteBuffers[i] = buffer;
                expectedBytesToWrite += buffer.remaining();
            }
            actualBytesWritten = DirectIoFile.write(fileDescriptor, byteBuffers, size);
            // A short write fails the append and size is not advanced, so the tracked end stays at
            // the last complete append.
            if (actualBytesWritten != expectedBytesToWrite) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                        "Not enough bytes written: " + actualBytesWritten + ", expected: "
                                + expectedBytesToWrite);
            }
            // Sync the range that was just written.
            DirectIoFile.syncFileRange(fileDescriptor, size, actualBytesWritten, writeFlags);
            // Example: with size 1000 and lastAppendSize 200 the pre-sync covers 800 to 999;
            // buffers with 100 and 50 bytes remaining are written at 1000, 1000 to 1149 are
            // synced, then lastAppendSize becomes 150 and size 1150.
            lastAppendSize = actualBytesWritten;
            size += actualBytesWritten;
            sizeListener.onSizeChanged(size);
            return actualBytesWritten;
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    @Override
    public void close() {
        try {
            // Marked closed before closing the file, so isClosed reports true and appends are
            // refused even when raf.close fails, which is only logged.
            this.fileDescriptor = NO_FD;
            this.raf.close();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not close log file %s: %s", this.raf,
                    e.getMessage());
        }
    }

    @Override
    public String toString() {
        return this.file.getAbsolutePath();
    }

    @Override
    public boolean isClosed() {
        return fileDescriptor == NO_FD;
    }
}
