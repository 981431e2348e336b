/*
 * Fills an in-memory, key-ordered map with directory tree index rows for names a and b under
 * parent 7, and serves it to VersionIterator and EntryIterator through a small Store. The first
 * test checks that VersionIterator returns, per name, the newest version not above 6, and hides a
 * name whose newest such version is a tombstone. The second checks that EntryIterator, started at
 * a@2, keeps versions up to 6 and returns the row deleted by an RPC request only when asked.
 */
package com.peldavik.metadata.store.keyvalue.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.primitives.UnsignedBytes;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.db.core.ScanResult;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.accounting.IndexKeyConstants;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry$Builder;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.engine.Store;
import com.peldavik.storage.scan.callback.ScanCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** The version rules of the directory tree iterators, over a directory tree index held in memory. */
class VersionIteratorTest {

    private static final ByteString A = ByteString.copyFromUtf8("a");
    private static final ByteString B = ByteString.copyFromUtf8("b");

    /**
     * byte[] has no natural order, so the map needs this comparator. It sorts keys as unsigned
     * bytes, and get compares key contents rather than array identity.
     */
    private final TreeMap<byte[], MRCDATAMODEL$DirectoryTreeIndexEntry> rows =
            new TreeMap<>(UnsignedBytes.lexicographicalComparator());

    private void put(ByteString name, long version, long fileId, boolean deleted) {
        put(name, version, MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder().setFileId(fileId).setDeleted(deleted));
    }

    private void put(ByteString name, long version, MRCDATAMODEL$DirectoryTreeIndexEntry$Builder entry) {
        // Every row sits under parent 7, and the map keeps the rows ordered by the encoded key.
        rows.put(DirectoryTreeIndexKeys.makeVersionedKey(7, name, version), entry.build());
    }

    private IndexKeyConstants index() {
        return new IndexKeyConstants(new MemoryStore(), 1, ByteString.copyFromUtf8("vol"), A);
    }

    @Test
    void returnsPerNameTheLatestVisibleVersionAndSkipsTombstones() {
        put(A, 2, 20, false);
        put(A, 5, 50, false);
        put(A, 9, 90, false);
        put(B, 2, 21, false);
        put(B, 3, 0, true);
        // With bound 6, a's versions 2, 5 and 9 give 5, because 9 lies above the bound.
        VersionIterator it = new VersionIterator(A, index(), null, null, 10, 6);
        VersionedEntry entry = it.nextVersion();
        assertEquals(5, entry.getVersion());
        assertEquals(A, entry.getFileName());
        // b's newest version up to 6 is a tombstone: the whole name is hidden
        assertFalse(it.hasNext());
        it.close();
    }

    @Test
    void entryIteratorKeepsVersionsUpToTheSnapshotAndRequestDeletedRowsOnlyWhenAsked() {
        put(A, 2, 20, false);
        // Row a@3 is a live row marked as deleted by RPC request 4; it is not a tombstone.
        put(A, 3, MRCDATAMODEL$DirectoryTreeIndexEntry.newBuilder().setFileId(30).setDeletedByRpcRequestId(4));
        put(A, 4, 0, true);
        put(A, 9, 90, false);
        put(B, 2, 21, false);
        byte[] start = DirectoryTreeIndexKeys.makeVersionedKey(7, A, 2);
        // With the flag false, a@3 is dropped: 2 and the tombstone 4 remain, 9 lies above 6, and
        // b's row is not returned. With true, a@3 comes back as well.
        assertEquals(List.of(2L, 4L), versions(new EntryIterator(index(), start, 6, false, null, true, null)));
        assertEquals(List.of(2L, 3L, 4L), versions(new EntryIterator(index(), start, 6, true, null, true, null)));
    }

    /**
     * Drains the iterator, collecting each item's version in the order returned, and closes it.
     */
    private static List<Long> versions(EntryIterator it) {
        List<Long> result = new ArrayList<>();
        while (it.hasNext()) {
            result.add(it.nextItem().getVersion());
        }
        it.close();
        return result;
    }

    /** The rows above, scanned in key order. */
    private class MemoryStore implements Store {
        @Override
        public Cursor scanRange(int indexId, LogSequenceNumber lsn, byte[] from, byte[] to, boolean forward,
                Message defaultInstance, ScanCallback callback) {
            // Serves rows from `from` onward, inclusive, or all rows when from is null, in
            // ascending key order. The index id, log position, upper key, direction and callback
            // are not used.
            Map<byte[], MRCDATAMODEL$DirectoryTreeIndexEntry> range = from == null ? rows : rows.tailMap(from, true);
            Iterator<Map.Entry<byte[], MRCDATAMODEL$DirectoryTreeIndexEntry>> entries = range.entrySet().iterator();
            return new Cursor() {
                public boolean hasNext() {
                    return entries.hasNext();
                }

                public CursorEntry nextEntry() {
                    Map.Entry<byte[], MRCDATAMODEL$DirectoryTreeIndexEntry> e = entries.next();
                    return new CursorEntry() {
                        public byte[] getKey() {
                            return e.getKey();
                        }

                        @SuppressWarnings("unchecked")
                        public <M extends Message> M parseValue(M defaultInstance) {
                            // Hands back the stored entry whatever default instance is passed; the
                            // cast holds because every row is a DirectoryTreeIndexEntry.
                            return (M) e.getValue();
                        }
                    };
                }

                // nextResult, scan and scanKeys throw, so the tests would fail if the iterators
                // called any of them.
                public ScanResult nextResult() {
                    throw new UnsupportedOperationException();
                }

                public void close() {
                }
            };
        }

        public String getName() {
            return "V";
        }

        /**
         * A lookup by key content, made possible by the map's comparator.
         */
        public Message get(int indexId, LogSequenceNumber lsn, byte[] key, Message defaultInstance) {
            return rows.get(key);
        }

        public Cursor scan(int indexId, LogSequenceNumber lsn, byte[] from, boolean includeFrom, byte[] to,
                boolean includeTo, boolean ascending, Message defaultInstance, ScanCallback callback) {
            throw new UnsupportedOperationException();
        }

        public Cursor scanKeys(int indexId, LogSequenceNumber lsn, byte[] prefix, boolean includePrefix,
                byte[] to, boolean includeTo, boolean ascending) {
            throw new UnsupportedOperationException();
        }
    }
}
