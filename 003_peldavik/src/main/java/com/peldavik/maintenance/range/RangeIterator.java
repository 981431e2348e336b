package com.peldavik.maintenance.range;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.ProcessingCallback;

import java.util.Comparator;

/**
 * Works through a range with a bounded number of entries in progress. Each entry goes to the
 * callback and stays pending until it is marked done; the lowest pending key is where a restart
 * continues.
 */
public class RangeIterator implements ProcessingCallback {
    private final RangeCallback callback;
    private final FileProcessingPool pool;

    public RangeIterator(RangeHandle range, RangeCallback callback, Comparator sort) {
        this.callback = callback;
        this.pool = new FileProcessingPool(range, this, sort);
    }

    public void start() {
        pool.scheduleFill();
    }

    public void markDone(Comparable key) {
        pool.finish(key);
    }

    /** The lowest key in progress; NoSuchElementException if none is. */
    public Comparable getLowestPending() {
        return pool.first();
    }

    public String describe(boolean verbose) {
        return pool.describeState(verbose);
    }

    @Override
    public void onItem(KeyedItem item) {
        callback.processSegments(item);
    }

    @Override
    public void onExhausted() {
        callback.onRangeFinished();
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        callback.onRangeError(error);
    }
}
