package com.peldavik.flease;

import com.peldavik.foundation.TimeSync;

/**
 * A task that operates on a single cell.
 * <p>
 * It implements the template of first looking up the correct cell and then applying
 * the subclass specific operation to it.
 * </p>
 *
 */
abstract class CellTask implements Runnable {
    private final CellRegistry registry;
    private final String cellId;
    final long startNanos;

    /**
     * The asserts only run with assertions enabled. Without them, a null cellId throws on
     * isEmpty() anyway.
     */
    CellTask(String cellId, CellRegistry registry) {
        assert !cellId.isEmpty();
        assert null != registry;
        this.cellId = cellId;
        this.registry = registry;
        this.startNanos = TimeSync.getNanos();
    }

    /**
     * With a null registry, run() does nothing. startNanos is set to Long.MAX_VALUE for this case.
     */
    CellTask() {
        this.cellId = null;
        this.registry = null;
        this.startNanos = Long.MAX_VALUE;
    }

    /**
     * run() is final so every subclass keeps the order lookup, then apply, then latency recording.
     */
    @Override
    public final void run() {
        if (registry == null) {
            return;
        }
        Acceptor cell = registry.lookup(cellId);
        if (cell == null) {
            onMissing();
            return;
        }
        apply(cell);
        // The latency is recorded after apply, so it includes the apply time. It is in
        // microseconds; for example, 2,500,000 ns gives 2500.
        cell.recordQueueLatency((TimeSync.getNanos() - startNanos) / 1000);
    }

    /**
     * Override to apply this task to the particular cell.
     */
    abstract void apply(Acceptor cell);

    /**
     * Override to handle the case that no cell with the given id exists.
     */
    void onMissing() {
    }

    long getStartNanos() {
        return startNanos;
    }
}
