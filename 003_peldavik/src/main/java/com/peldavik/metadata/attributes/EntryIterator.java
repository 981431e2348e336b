package com.peldavik.metadata.attributes;

/**
 * Iterator over the entries of a metadata index range. It holds a database cursor, so it must be
 * closed.
 */
public interface EntryIterator extends AutoCloseable {

    boolean hasNext();

    /** The next entry; its type depends on the index iterated. */
    default <T> T next() {
        throw new UnsupportedOperationException();
    }

    /** The key of the entry next() would return, or null at the end. */
    default byte[] peekKey() {
        return getKey();
    }

    default byte[] getKey() {
        throw new UnsupportedOperationException();
    }

    @Override
    void close();
}
