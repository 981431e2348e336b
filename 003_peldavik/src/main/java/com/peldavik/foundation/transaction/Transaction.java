package com.peldavik.foundation.transaction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies one attempt of a metadata transaction: begin() opens it, end() closes it after the
 * sessions bound to it have committed.
 */
public final class Transaction {

    private static final AtomicLong NEXT_ID = new AtomicLong();

    private final long id;
    private final long startNanos;
    private volatile boolean ended;

    private Transaction() {
        this.id = NEXT_ID.incrementAndGet();
        this.startNanos = System.nanoTime();
    }

    public static Transaction begin() {
        return new Transaction();
    }

    public void end() {
        if (ended) {
            throw new IllegalStateException(this + " already ended");
        }
        ended = true;
    }



    @Override
    public String toString() {
        return "Transaction(" + id + ", " + (System.nanoTime() - startNanos) / 1000 + "us" + (ended ? ", ended" : "") + ")";
    }
}
