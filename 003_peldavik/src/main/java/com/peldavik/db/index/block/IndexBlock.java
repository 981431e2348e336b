package com.peldavik.db.index.block;

import com.google.common.primitives.UnsignedBytes;
import com.peldavik.db.index.ScanOptions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A block of an index file: its entries in key order. On disk a block is the entry count followed
 * by, per entry, the key length, the key, the value length and the value (big-endian ints).
 */
public class IndexBlock {
    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();

    private List<IndexEntry> entries;

    public IndexBlock(List<IndexEntry> entries) {
        this.entries = entries;
    }

    static IndexBlock read(DataInputStream in) throws IOException {
        int count = in.readInt();
        List<IndexEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] key = new byte[in.readInt()];
            in.readFully(key);
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            entries.add(new IndexEntry(key, value));
        }
        return new IndexBlock(entries);
    }

    /** Writes the block and returns its size in bytes. */
    static int write(DataOutputStream out, List<IndexEntry> entries) throws IOException {
        int size = 4;
        out.writeInt(entries.size());
        for (IndexEntry e : entries) {
            out.writeInt(e.getKey().length);
            out.write(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
            size += 8 + e.getKey().length + e.getValue().length;
        }
        return size;
    }

    public int size() {
        return entries.size();
    }

    List<IndexEntry> getEntries() {
        return entries;
    }

    /**
     * The entries between from and to (null: open end), in ascending or descending key order. The
     * options are not used by in-memory blocks.
     */
    public Iterator<IndexEntry> iterate(byte[] from, boolean includeFrom, byte[] to, boolean includeTo,
            boolean ascending, ScanOptions options) {
        List<IndexEntry> result = new ArrayList<>();
        for (IndexEntry e : entries) {
            if (from != null) {
                int c = ORDER.compare(e.getKey(), from);
                if (c < 0 || (c == 0 && !includeFrom)) {
                    continue;
                }
            }
            if (to != null) {
                int c = ORDER.compare(e.getKey(), to);
                if (c > 0 || (c == 0 && !includeTo)) {
                    continue;
                }
            }
            result.add(e);
        }
        if (!ascending) {
            Collections.reverse(result);
        }
        return result.iterator();
    }

    /** Drops the block's entries; the block must not be used afterwards. */
    public void release() {
        entries = Collections.emptyList();
    }
}
