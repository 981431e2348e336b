/*
 * A ShardBacklog whose holders are counted in a volatile int changed atomically through a field
 * updater. onAcquired adds one, onReleased subtracts one and reports true when the count reaches
 * zero, and onDrained subtracts a batch. canBlock is true while the count is above zero, and
 * onClose returns the backlog to the OperationSink that owns it.
 */
package com.peldavik.foundation.concurrent;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Reference counted backlog that hands itself back to its owner when closed.
 */
public class RefCountedAction extends ShardBacklog {
    private static final AtomicIntegerFieldUpdater referenceCountUpdater =
            AtomicIntegerFieldUpdater.newUpdater(RefCountedAction.class, "referenceCount");
    /**
     * Must stay a volatile int for the field updater to accept it.
     */
    private volatile int referenceCount;
    private OperationSink owner;

    RefCountedAction(Object key, int receiveLimit, boolean interruptible,
                     OperationSink owner, String name) {
        super(key, receiveLimit, interruptible, name, null);
        this.owner = owner;
    }

    @Override
    protected void onAcquired() {
        int f = referenceCountUpdater.getAndIncrement(this);
        assert f >= 0;
    }

    @Override
    protected boolean onReleased() {
        int after = referenceCountUpdater.decrementAndGet(this);
        assert after >= 0 : this;
        assert !isLocked() || after > 0 : this;
        return after == 0;
    }

    @Override
    protected boolean canBlock() {
        int after = referenceCountUpdater.get(this);
        assert after >= 0;
        return after > 0;
    }

    @Override
    protected int refCount() {
        return referenceCountUpdater.get(this);
    }

    @Override
    protected int onDrained(int before) {
        // Example: a count of 3 with before 2 returns 1.
        return referenceCountUpdater.addAndGet(this, -before);
    }

    @Override
    public void onClose() {
        owner.returnBacklog(this);
    }
}
