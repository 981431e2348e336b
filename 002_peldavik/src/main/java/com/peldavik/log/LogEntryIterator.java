/*
 * Streams stored log entries by walking the segment keys that the store supplies, opening a
 * segment reader for each key in turn, draining it, then closing it before moving on. hasNext()
 * reads one entry ahead and buffers it, and nextEntry() hands out that buffered entry or, without
 * a prior peek, reads directly. After each read the key and offset of the live reader are recorded
 * as the last position. The constructor peeks at once, so a reader may already be open before the
 * first call. findUpdate() consumes the same stream and frees every entry it visits.
 */
package com.peldavik.log;

import com.peldavik.db.core.EntryFilter;
import com.peldavik.db.core.IndexField;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.log.entry.LogEntry;
import com.peldavik.db.log.entry.LogEntryType;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
* Iterates over all log entries
*/
public class LogEntryIterator implements AutoCloseable, Iterable<LogEntry>, Iterator<LogEntry> {
    private final LogStore store;
    private final String name;
    private final LogSequenceNumber upperBound;
    /**
     * Keys of the segments to read, in the order the store yields them; when null, readNext
     * reports exhaustion immediately.
     */
    private final Iterator<LogSequenceNumber> keyIterator;
    private final String keyspace;
    
    private LogSequenceNumber currentKey;
    /**
     * Reader for the segment being drained; it is closed once exhausted and replaced by a reader
     * for the next key.
     */
    private SegmentReader currentReader;
    // Buffered by hasNext() so that it can be called multiple times.
    private LogEntry pendingEntry;
    /**
     * True when pendingEntry holds the result of the last read, including null for end of input.
     */
    private boolean peeked;
    // Error seen while peeking; rethrown by nextEntry().
    private Exception pendingError;
    // Key of the current reader at the last read position.
    private String lastKey;
    // Offset of the current reader at the last read position.
    private long lastOffset;

    public LogEntryIterator(LogStore store, String name, LogSequenceNumber upperBound, String keyspace) {
        this.store = store;
        this.name = name;
        // An undefined upper bound means the iterator is unbounded.
        this.upperBound = (upperBound == null || upperBound.equals(LogSequenceNumber.UNDEFINED)) ? null : upperBound;
        this.keyspace = keyspace;
        keyIterator = store.lsnIterator(name, upperBound);
        // Force peek 
        this.hasNext();
    }

    @Override
    public boolean hasNext() {
        // Reads only when nothing is buffered, so repeated calls give the same answer without
        // advancing.
        if (!peeked) {
            try {
                pendingEntry = this.readNext();
                peeked = true;
            } catch (Exception e) {
                // This exception must be seen again if nextEntry is called.
                pendingError = e;
                // A failed read reports true so the caller goes on to nextEntry, which throws the
                // stored error; peeked stays false.
                return true;
            }
        }
        return pendingEntry != null;
    }

    /**
     * Every read or position error reaches the caller as a RuntimeException, and a buffered null
     * means the iterator is exhausted.
     */
    public LogEntry nextEntry() {
        if (pendingError != null) {
            throw new RuntimeException(pendingError);
        }
        if (peeked) {
            peeked = false;
            if (pendingEntry == null) {
                throw new NoSuchElementException();
            }
            try {
                updateLastPosition();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            LogEntry entry = pendingEntry;
            // Clearing the buffer keeps close() from freeing an entry that now belongs to the
            // caller.
            pendingEntry = null;
            return entry;
        }
        // Reached when nextEntry() is called without a preceding hasNext().
        assert pendingError == null && !peeked;
        try {
            // On this path end of input returns null instead of throwing NoSuchElementException.
            LogEntry entry = readNext();
            updateLastPosition();
            return entry;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Stops at the first field of an UPDATE entry that the filter accepts and leaves the remaining
     * entries unread; each visited entry is freed whether skipped, matched or failed.
     */
    public void findUpdate(EntryFilter entryFilter) {
        for (LogEntry entry : this) {
            try {
                if (entry.getType() != LogEntryType.UPDATE) {
                    continue;
                }
                
                // The cast relies on entries of type UPDATE being JournalEntry instances.
                JournalEntry updateEntry = (JournalEntry) entry;
                LogSequenceNumber lsn = entry.getLsn();
                
                for (IndexField field : updateEntry.getBatch().getFields()) {
                    if (entryFilter.matches(lsn, field.getIndexId(), field.getKey(), field.getValue(),
                            field.getVersion())) {
                        // The filter matched, stop iterating
                        return;
                    }
                }
            } finally {
                // free the entry objects
                if (entry != null) {
                    entry.free();
                }
            }
        }
    }

    @Override
    public void close() throws ErrorResponseException {
        // A peeked but unconsumed entry is still owned by the iterator, so it is freed here.
        LogEntry pending = pendingEntry;
        pendingEntry = null;
        if (pending != null) {
            pending.free();
        }
        if (currentReader != null) {
            try {
                currentReader.close();
            } catch (IOException e) {
                throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
            }
        }
    }

    @Override
    public Iterator<LogEntry> iterator() {
        // Returning itself means a for-each loop continues from the current position rather than
        // restarting.
        return this;
    }

    /**
     * These report the position saved at the last read, while the two getters below query the live
     * reader and require one to have been opened.
     */
    public String getLastKey() { return lastKey; }
    public long getLastOffset() { return lastOffset; }
    public String getCurrentReaderKey() { return currentReader.getKey(); }
    public long getCurrentReaderOffset() { return currentReader.getPosition(); }

    /**
     * @return the next entry in the log, or null if we have exhausted all entries
     */
    protected LogEntry readNext() throws ErrorResponseException {
        if (keyIterator == null) {
            return null;
        }
        // Loops until an entry is found or the keys run out, so empty segments are skipped; each
        // exhausted reader is closed before the next key's reader is opened.
        while (true) {
            if (currentReader != null) {
                if (currentReader.hasNext()) {
                    LogEntry entry = currentReader.nextEntry();
                    // sanity check
                    assert (upperBound == null || upperBound.compareTo(entry.getLsn()) <= 0) : upperBound
                            + " " + entry.getLsn();
                    // Tags each entry with the log name this iterator was created for.
                    entry.setName(name);
                    updateLastPosition();
                    return entry;
                }
                try {
                    currentReader.close();
                } catch (IOException e) {
                    throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
                }
            }
            if (!keyIterator.hasNext()) {
                return null;
            }
            currentKey = keyIterator.next();
            assert (currentReader == null || currentReader.isClosed()) : "currentReader == "
                    + currentReader + ", currentReader.isClosed() == false";
            currentReader = store.openReader(name, currentKey, upperBound);
            // Records the start of the first reader opened, so getLastKey has a value before any
            // entry is returned.
            if (lastKey == null) {
                updateLastPosition();
            }
        }
    }

    /**
     * Copies the live reader's key and offset and needs currentReader to be non-null.
     */
    private void updateLastPosition() {
        lastKey = currentReader.getKey();
        lastOffset = currentReader.getOffset();
    }

    @Override
    public LogEntry next() {
        return nextEntry();
    }
}
