package com.peldavik.registry.database;

/**
 * A registry table transaction. Closing it without a commit drops its writes.
 */
public interface Transaction extends AutoCloseable {
    void commit();

    @Override
    void close();
}
