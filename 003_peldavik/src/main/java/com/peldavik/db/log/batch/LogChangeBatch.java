package com.peldavik.db.log.batch;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log entries of one database, committed together, as they are published to change listeners and
 * subscribers: the entries and their serialized frames.
 */
public class LogChangeBatch {
    private final String databaseName;
    private final List<LogEntry> entries;
    private final byte[] frames;

    /** The entries must be serialized; their frames are copied. */
    public LogChangeBatch(String databaseName, List<LogEntry> entries) {
        this.databaseName = databaseName;
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        int size = 0;
        for (LogEntry e : entries) {
            size += e.getSize();
        }
        frames = new byte[size];
        int pos = 0;
        for (LogEntry e : entries) {
            for (Object o : e.getBufferViews()) {
                ReusableBuffer view = (ReusableBuffer) o;
                int n = view.remaining();
                view.getBuffer().get(frames, pos, n);
                pos += n;
                BufferPool.free(view);
            }
        }
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public List<LogEntry> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public LogEntry getFirstEntry() {
        return entries.get(0);
    }

    public LogEntry getLastEntry() {
        return entries.get(entries.size() - 1);
    }

    public LogSequenceNumber getStartLsn() {
        return getFirstEntry().getLsn();
    }

    public LogSequenceNumber getEndLsn() {
        return getLastEntry().getLsn();
    }

    /** A new pooled buffer holding the frames of all entries; the caller frees it. */
    public List<ReusableBuffer> getBuffers() {
        ReusableBuffer buffer = BufferPool.allocate(frames.length);
        buffer.put(frames);
        buffer.flip();
        List<ReusableBuffer> result = new ArrayList<>(1);
        result.add(buffer);
        return result;
    }

    @Override
    public String toString() {
        return databaseName + "[" + getStartLsn() + ", " + getEndLsn() + "]";
    }
}
