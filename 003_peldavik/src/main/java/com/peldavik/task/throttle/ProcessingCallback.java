package com.peldavik.task.throttle;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the items of a {@link FileProcessingPool}. T is the item type and R the result type of
 * one item's processing; a typed callback takes its items in {@link #scheduleFile} instead.
 */
public interface ProcessingCallback<T extends KeyedItem, R> {
    @SuppressWarnings("unchecked")
    default void onItem(KeyedItem item) {
        scheduleFile((T) item);
    }

    /** Called for each item unless onItem is overridden. */
    default void scheduleFile(T item) {
        throw new UnsupportedOperationException("no item handler");
    }

    void onExhausted();

    void onError(RPC$RPCHeader$ErrorResponse error);
}
