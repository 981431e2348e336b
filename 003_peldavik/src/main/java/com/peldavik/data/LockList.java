package com.peldavik.data;

import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.LockEntry;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.STORAGESERVICE$SetLockResponse;
import com.peldavik.proto.STORAGESERVICE$UnlockResponse;

import java.util.ArrayList;
import java.util.List;

/** The byte range locks granted on a file, valid until their lease expires. */
public class LockList {
    private final long leaseExpiry;
    private final List<LockEntry> entries;

    public LockList() {
        this(0L, new ArrayList<>());
    }

    public LockList(long leaseExpiry, List entries) {
        this.leaseExpiry = leaseExpiry;
        this.entries = new ArrayList<>(entries);
    }

    public LockList(int leaseExpiry, List entries) {
        this((long) leaseExpiry, entries);
    }

    private synchronized List<LockEntry> active() {
        long now = TimeSync.getMillis();
        entries.removeIf(e -> e.getExpiry() > 0 && e.getExpiry() <= now);
        return entries;
    }

    public synchronized boolean isEmpty() {
        return active().isEmpty();
    }

    /**
     * Whether an operation of the lock owner may access the file: reads always may, writes only
     * while no lock is held or by a named owner.
     */
    public boolean allowsAccess(String ownerId, AccessMode mode) {
        return mode != AccessMode.WRITE || isEmpty() || (ownerId != null && !ownerId.isEmpty());
    }

    /**
     * Grants the locks of the request for its lease duration, or fails it with EAGAIN when one of
     * them overlaps a lock held (a lock equal to a held one renews it).
     */
    public synchronized void apply(SetLockRequest request, OperationContext ctx) {
        List<LockEntry> granted = new ArrayList<>();
        for (Object o : request.renewLease(TimeSync.getMillis()).values()) {
            LockEntry entry = (LockEntry) o;
            if (findConflict(entry) != null) {
                request.sendError(RpcChecks.eagainError("lock conflict"), ctx);
                return;
            }
            granted.add(entry);
        }
        for (LockEntry entry : granted) {
            entries.remove(entry);
            entries.add(entry);
        }
        request.grant(granted, ctx);
    }

    /** A held lock that overlaps the given one and is not the same lock, or null. */
    public synchronized LockEntry findConflict(LockEntry lock) {
        for (LockEntry held : active()) {
            if (!held.equals(lock) && lock.overlapsAny(List.of(held))) {
                return held;
            }
        }
        return null;
    }

    /** Releases the lock of the unlock request; its lease then lists the locks still held. */
    public synchronized void release(SetLockState unlock) {
        active().remove(unlock.getLockEntry());
        unlock.createLease(new ArrayList<>(entries));
    }

    public long getLeaseExpiry() {
        return leaseExpiry;
    }

    public STORAGESERVICE$SetLockResponse toSetLockResponse() {
        return STORAGESERVICE$SetLockResponse.getDefaultInstance();
    }

    public STORAGESERVICE$UnlockResponse toUnlockResponse() {
        return STORAGESERVICE$UnlockResponse.getDefaultInstance();
    }
}
