package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;

/**
 * Receives one batch from the pool's source: every item is registered as processing and handed
 * to the listener. An empty batch means the source is exhausted; once nothing is processing any
 * more the listener hears so.
 */
class FillPoolTask extends ResultHandler<Collection<KeyedItem>, RPC$RPCHeader$ErrorResponse> {
    private final FileProcessingPool pool;

    FillPoolTask(FileProcessingPool pool) {
        this.pool = pool;
    }

    @Override
    public void handleResult(Collection<KeyedItem> items) {
        pool.fillScheduled = false;
        if (items == null || items.isEmpty()) {
            pool.sourceExhausted = true;
            boolean idle;
            synchronized (pool) {
                idle = pool.processing.isEmpty();
            }
            if (idle) {
                pool.listener.onExhausted();
            }
            return;
        }
        for (KeyedItem item : items) {
            pool.markProcessing(item.getKey());
        }
        for (KeyedItem item : items) {
            pool.listener.onItem(item);
        }
    }

    @Override
    public void accept(Object error) {
        pool.fillScheduled = false;
        pool.listener.onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
