package com.peldavik.log;

import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.log.batch.LogReader;

import java.io.IOException;

/** Reads the entries of one log segment file. */
public class SegmentReader {
    private final String key;
    private final LogReader reader;

    SegmentReader(String key, LogReader reader) {
        this.key = key;
        this.reader = reader;
    }

    /** The name of the segment file. */
    public String getKey() {
        return key;
    }

    public boolean hasNext() {
        return reader.hasNext();
    }

    public LogEntry nextEntry() {
        return reader.next();
    }

    /** Offset of the entry read last, -1 before the first. */
    public long getOffset() {
        return reader.getCurrentOffset();
    }

    /** Offset the next read starts at. */
    public long getPosition() {
        return reader.getOffset();
    }

    public boolean isClosed() {
        return reader.isClosed();
    }

    public void close() throws IOException {
        reader.close();
    }
}
