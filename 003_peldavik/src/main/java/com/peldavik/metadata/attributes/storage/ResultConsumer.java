package com.peldavik.metadata.attributes.storage;

/**
 * Sees every file id index row a {@link FileIdIndexIterator} hands out.
 */
public interface ResultConsumer {
    void accept(FileIdIndexRow row);
}
