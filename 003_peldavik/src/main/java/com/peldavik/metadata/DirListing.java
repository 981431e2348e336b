package com.peldavik.metadata;

import java.util.List;

/**
 * One page of a directory listing: its entries and the key the listing continues from (null once
 * the directory is done).
 */
public class DirListing {
    private final List<DirEntry> entries;
    private final byte[] nextKey;

    public DirListing(List<DirEntry> entries, byte[] nextKey) {
        this.entries = entries;
        this.nextKey = nextKey;
    }

    public List<DirEntry> getEntries() {
        return entries;
    }

    /** The directory tree key of the first entry after this page, or null at the end. */
    public byte[] nextKey() {
        return nextKey;
    }

    /** The continuation of the listing, see {@link #nextKey()}. */
    public byte[] getContents() {
        return nextKey;
    }
}
