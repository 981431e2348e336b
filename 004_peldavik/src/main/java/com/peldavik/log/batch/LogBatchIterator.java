package com.peldavik.log.batch;

import com.peldavik.db.log.entry.LogEntryException;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

/** Iterates the log entries stored in a buffer, starting at the given offset. */
public class LogBatchIterator {
    private final String dbName;
    private final ReusableBuffer buffer;
    private final ReplicaRequestFactory replicationSink;
    private int offset;

    public LogBatchIterator(String dbName, ReusableBuffer buffer, int offset,
                            ReplicaRequestFactory replicationSink) {
        this.dbName = dbName;
        this.buffer = buffer;
        this.offset = offset;
        this.replicationSink = replicationSink;
    }

    public boolean hasNext() {
        // An offset past the limit means an earlier entry's size ran beyond the buffer.
        assert offset <= buffer.limit() : "invalid buffer offset: " + offset + "/" + buffer;
        return offset < buffer.limit();
    }

    /** Returns the next log entry. The next() method must only be called beneath a hasNext()
      * check, otherwise the buffer position might be invalid. */
    public LogEntry next() {
        try {
            LogEntry logEntry = LogEntry.read(buffer, offset, replicationSink);
            // Advances by the entry's size. For example, offset 0 and an entry of 48 bytes put the
            // next entry at 48.
            offset += logEntry.getSize();
            logEntry.setName(dbName);
            return logEntry;
        } catch (LogEntryException e) {
            // Both checked failures are rethrown unchecked, so callers of next() do not declare
            // them.
            throw new RuntimeException(e);
        } catch (ErrorResponseException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns the offset of the next log entry. */
    public int getOffset() {
        return offset;
    }
}
