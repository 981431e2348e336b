package com.peldavik.log.batch;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.LogEntryException;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

/** Iterates the log entries in the specified log file for the given DB, optionally starting at
 * the first entry whose LSN is at or after a given LSN. */
public class LogReader implements AutoCloseable {
    /**
     * Default read buffer of 8 MiB, which is 8,388,608 bytes.
     */
    private static final IntegerConstant READ_BUFFER_SIZE =
            new IntegerConstant("db.log.readBufferSize", 8*1024*1024);

    private final String fileName;
    private final LogFileChannel fileChannel;
    private final String dbName;
    private final ReplicaRequestFactory replicationSink;
    private LogEntry current;
    private boolean iterated;
    private Exception pendingException;
    private LogSequenceNumber startLsn;
    private long currentOffset;

    public LogReader(String fileName, String dbName, ReplicaRequestFactory replicationSink) {
        this(fileName, 0, dbName, replicationSink);
    }

    public LogReader(String fileName, LogSequenceNumber startLsn, String dbName,
                     ReplicaRequestFactory replicationSink) {
        // Reading starts at file offset 0. Entries with an LSN below startLsn are skipped on the
        // first read.
        this(fileName, 0, dbName, replicationSink);
        // LogSequenceNumber.NONE is rejected. Use null for no start LSN.
        assert startLsn == null || !startLsn.equals(LogSequenceNumber.NONE) : startLsn;
        this.startLsn = startLsn;
    }

    public LogReader(String fileName, long startPos, String dbName,
                     ReplicaRequestFactory replicationSink) {
        this.dbName = dbName;
        this.fileChannel = new LogFileChannel(fileName, startPos, READ_BUFFER_SIZE.get());
        this.replicationSink = replicationSink;

        this.fileName = fileName;
        iterated = false;
        // -1 until the first entry has been read.
        currentOffset = -1;
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            current.free();
            current = null;
        }
        // Marks the reader as already advanced, with current null, so hasNext returns false after
        // close.
        iterated = true; // ensure that hasNext returns false if this is called while iterating

        fileChannel.close();
    }

    public boolean isClosed() {
        return !fileChannel.isOpen();
    }

    public String getFileName() {
        return fileName;
    }

    public long getOffset() {
        return fileChannel.getPosition();
    }

    public long getCurrentOffset() {
        return currentOffset;
    }

    /**
     * Reads one entry ahead. A read failure is stored and hasNext returns true, so that the
     * following next() throws it.
     */
    public boolean hasNext() {
        if (!iterated) {
            try {
                current = readNextEntry();
                iterated = true;
            } catch (LogEntryException e) {
                pendingException = e;
                return true;
            } catch (ErrorResponseException e) {
                pendingException = e;
                return true;
            }
        }
        return current != null;
    }

    /** Returns the next log entry. */
    @SneakyThrows
    public LogEntry next() {
        rethrowPendingException();

        // iterated means current holds the read-ahead entry. Clearing the flag makes the next
        // hasNext read again.
        if (iterated) {
            iterated = false;
            if (current == null) {
                throw new NoSuchElementException();
            } else {
                return current;
            }
        } else {
            // next() without a prior hasNext reads directly. It returns null at end of file
            // instead of throwing.
            assert pendingException == null && !iterated;
            return readNextEntry();
        }
    }

    /** Returns the next log entry or null if the end of the file has been reached. */
    private LogEntry readNextEntry() throws LogEntryException, ErrorResponseException {
        rethrowPendingException();
        long logEntryOffset = -1;
        ReusableBuffer buffer = null;
        try {
            // Skipping happens only until the first entry at or after startLsn. startLsn is then
            // cleared, so later reads go straight to the plain path.
            if (startLsn != null) {
                do {
                    logEntryOffset = fileChannel.getPosition();
                    buffer = fileChannel.readBuffer();

                    if (buffer == null) {
                        return null;
                    }

                    // Only the LSN is peeked, so skipped entries are not fully read.
                    LogSequenceNumber curLsn = LogEntry.peekLsn(buffer, buffer.position());

                    if (curLsn.compareTo(startLsn) >= 0) {
                        // the LSN has been found, clear it to avoid the comparison in the next
                        // iteration
                        startLsn = null;
                        currentOffset = logEntryOffset;
                        return LogEntry.read(buffer, buffer.position(), replicationSink);
                    }

                    BufferPool.free(buffer);
                    buffer = null;
                } while (true);
            }

            logEntryOffset = fileChannel.getPosition();
            buffer = fileChannel.readBuffer();

            if (buffer == null) {
                return null;
            }

            currentOffset = logEntryOffset;
            return LogEntry.read(buffer, buffer.position(), replicationSink);
        } catch (LogEntryException e) {
            assert logEntryOffset != -1;
            Logging.logMessage(Logging.LEVEL_ERROR, this, "***** INVALID LOG ENTRY *****");
            // Logs the bad entry's offset and its distance to end of file, then closes the channel
            // before rethrowing. The iteration cannot continue.
            long fileSize = new File(fileName).length();
            Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%s) Log file %s (size %d) contains an invalid log entry at " +
                    "offset %d (%d bytes before end-of-file), aborting log iteration. Reason: %s.",
                    dbName, fileName, fileSize, logEntryOffset, fileSize - logEntryOffset,
                    e.getMessage());
            try {
                fileChannel.close();
            } catch (IOException ignored) { }
            throw e;
        } finally {
            // The read buffer is always returned to the pool here, after a successful read as
            // well.
            if (buffer != null) {
                BufferPool.free(buffer);
            }
        }
    }

    /** Rethrows the pending exception, if any. */
    @SneakyThrows
    private void rethrowPendingException() {
        // pendingException is never cleared, so every later call throws it again.
        if (pendingException != null) {
            if (pendingException instanceof ErrorResponseException) {
                throw (ErrorResponseException) pendingException;
            }
            if (pendingException instanceof LogEntryException) {
                throw (LogEntryException) pendingException;
            }

            // Other exception types are only logged, not thrown.
            ErrorReporter.report(pendingException);
        }
    }
}
