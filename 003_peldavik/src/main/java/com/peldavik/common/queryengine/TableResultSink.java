package com.peldavik.common.queryengine;

import com.peldavik.constants.IntegerConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the rows of a table query. Each {@link #getResults()} hands out the rows collected
 * since the previous call. While more than maxBufferedRows wait to be fetched, the volumes are
 * not asked for their next batch.
 */
class TableResultSink implements ResultSink {
    static final IntegerConstant maxBufferedRows = new IntegerConstant("queryEngine.maxBufferedRows", 100000);

    private final List<Object> rows = new ArrayList<>();
    private final List<Runnable> held = new ArrayList<>();

    @Override
    public void addBatch(List batch, Runnable itemsConsumed) {
        boolean proceed;
        synchronized (this) {
            rows.addAll(batch);
            proceed = rows.size() < maxBufferedRows.get();
            if (!proceed) {
                held.add(itemsConsumed);
            }
        }
        if (proceed) {
            itemsConsumed.run();
        }
    }

    @Override
    public List getResults() {
        List<Object> result;
        List<Runnable> resume;
        synchronized (this) {
            result = new ArrayList<>(rows);
            rows.clear();
            resume = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable r : resume) {
            r.run();
        }
        return result;
    }

    @Override
    public void notifyIsFinished() {
    }
}
