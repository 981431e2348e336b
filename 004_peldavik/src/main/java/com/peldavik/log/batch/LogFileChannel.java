package com.peldavik.log.batch;

import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.entry.LogEntryException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC$ErrorType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/** Reads the log entry frames of a log file one at a time, from a start offset on. */
public class LogFileChannel {
    /** Header, payload and trailer of the smallest frame. */
    private static final int MIN_FRAME_SIZE = 12;

    private final String fileName;
    private final FileChannel channel;
    private final int maxFrameSize;
    private long position;

    /** Frames larger than bufferSize are treated as invalid. */
    public LogFileChannel(String fileName, long startPos, int bufferSize) {
        this.fileName = fileName;
        this.maxFrameSize = bufferSize;
        this.position = startPos;
        try {
            channel = FileChannel.open(Paths.get(fileName), StandardOpenOption.READ);
        } catch (IOException e) {
            throw new UncheckedIOException("could not open log file " + fileName, e);
        }
    }

    /**
     * Reads the next frame into a pooled buffer (position 0, limit at the frame end) that the caller
     * frees; null at the end of the file. A frame that is cut off or has an invalid size raises a
     * LogEntryException and leaves the position at the frame.
     */
    public ReusableBuffer readBuffer() throws LogEntryException, ErrorResponseException {
        try {
            long remaining = channel.size() - position;
            if (remaining <= 0) {
                return null;
            }
            if (remaining < 4) {
                throw new LogEntryException("truncated log entry at offset " + position + " of " + fileName);
            }
            ByteBuffer size = ByteBuffer.allocate(4);
            readFully(size, position);
            int frameSize = LogEntry.readFrameSize(size, 0);
            if (frameSize < MIN_FRAME_SIZE || frameSize > maxFrameSize || frameSize > remaining) {
                throw new LogEntryException("invalid or truncated log entry of " + frameSize + " bytes at offset "
                        + position + " of " + fileName + " (" + remaining + " bytes left)");
            }
            ReusableBuffer buffer = BufferPool.allocate(frameSize);
            try {
                ByteBuffer target = buffer.getBuffer();
                target.limit(target.position() + frameSize);
                readFully(target, position);
                buffer.flip();
            } catch (IOException e) {
                BufferPool.free(buffer);
                throw e;
            }
            position += frameSize;
            return buffer;
        } catch (IOException e) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    private void readFully(ByteBuffer target, long offset) throws IOException {
        while (target.hasRemaining()) {
            int n = channel.read(target, offset);
            if (n < 0) {
                throw new IOException("unexpected end of " + fileName);
            }
            offset += n;
        }
    }

    public long getPosition() {
        return position;
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    public void close() throws IOException {
        channel.close();
    }
}
