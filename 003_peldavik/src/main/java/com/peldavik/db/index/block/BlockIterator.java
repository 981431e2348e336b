/*
 * Walks the blocks of an index database in order. It reads each block from disk only when the
 * previous one is used up, and keeps only keys from from (inclusive) to to (exclusive); hasNext
 * fills the one-entry lookahead pending, nextEntry hands it out, and close ends the walk.
 */
package com.peldavik.db.index.block;

import com.google.common.primitives.UnsignedBytes;
import com.peldavik.db.index.ScanOptions;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the entries of an index database in key order, loading one block at a time. */
public class BlockIterator implements AutoCloseable {
    private static final Comparator<byte[]> ORDER = UnsignedBytes.lexicographicalComparator();

    private final IndexDatabase index;
    private final byte[] from;
    private final byte[] to;
    private int nextBlock;
    private Iterator<IndexEntry> current;
    private IndexEntry pending;

    BlockIterator(IndexDatabase index, byte[] from, byte[] to) {
        this.index = index;
        this.from = from;
        this.to = to;
        // Starts at the last block whose first key is not after from; e.g. with first keys a, d, g
        // and from = e, the walk starts at block 1.
        this.nextBlock = from == null ? 0 : index.findBlock(from);
    }

    public boolean hasNext() {
        while (pending == null) {
            if (current != null && current.hasNext()) {
                pending = current.next();
            } else if (nextBlock < index.getBlockCount()) {
                // A block with no key in range leaves pending null, so the loop loads the next
                // block.
                current = index.loadBlock(nextBlock++, new ScanOptions()).iterate(from, true, to, false, true, null);
            } else {
                return false;
            }
            if (pending != null && to != null && ORDER.compare(pending.getKey(), to) >= 0) {
                pending = null;
                nextBlock = index.getBlockCount();
                current = null;
            }
        }
        return true;
    }

    public IndexEntry nextEntry() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        IndexEntry e = pending;
        pending = null;
        return e;
    }

    @Override
    public void close() {
        current = null;
        // With nextBlock at the block count, hasNext returns false without loading.
        nextBlock = index.getBlockCount();
    }
}
