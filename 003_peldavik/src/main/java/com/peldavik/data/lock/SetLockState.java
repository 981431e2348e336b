/*
 * Holds the state of one set lock: a LockEntry built from the proto lock, an update version and
 * owner Countable that update sets together, and a LockList lease that createLease builds. Both
 * the entry and the lease are given expiry 0.
 */
package com.peldavik.data.lock;

import com.peldavik.data.LockList;
import com.peldavik.data.replication2.Countable;
import com.peldavik.proto.STORAGESERVICE$Lock;

import java.util.List;

/**
 * Internal class for handling granted lock state
 */
public class SetLockState {

    private final LockEntry entry;

    public SetLockState(STORAGESERVICE$Lock lock) {
        this.entry = new LockEntry(lock, 0l);
    }

    private long updateVersion;
    private Countable owner;
    private LockList lease;

    public LockList getLease() {
        return lease;
    }

    public void update(long updateVersion, Countable owner) {
        assert updateVersion > 0;
        this.updateVersion = updateVersion;
        this.owner = owner;
    }

    long getUpdateVersion() {
        // If update has not run, reading the version trips this assert; with assertions disabled,
        // the method returns 0 instead.
        assert updateVersion > 0 : "Set lock update version has not been assigned yet.";
        return updateVersion;
    }

    Countable getOwner() {
        return owner;
    }

    public LockEntry getLockEntry() {
        return entry;
    }

    public void createLease(List locks) {
        lease = new LockList(0, locks);
    }
}
