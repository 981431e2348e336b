package com.peldavik.metadata.store;

/**
 * Iterator over the entries of a directory tree index range. It holds a database cursor, so it
 * must be closed.
 */
public interface IndexIterator extends AutoCloseable {

    boolean hasNext();

    Object next();

    /** The key of the entry next() would return, or null at the end. */
    byte[] currentKey();

    @Override
    void close();
}
