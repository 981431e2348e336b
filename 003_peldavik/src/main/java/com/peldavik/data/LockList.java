package com.peldavik.data;

import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.LockEntry;
import com.peldavik.data.lock.SetLockRequest;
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

    /** Grants the locks of the request for its lease duration. */
    public synchronized void apply(SetLockRequest request, OperationContext ctx) {
        List<LockEntry> granted = new ArrayList<>();
        for (Object o : request.renewLease(TimeSync.getMillis()).values()) {
            LockEntry entry = (LockEntry) o;
            active().remove(entry);
            entries.add(entry);
            granted.add(entry);
        }
        request.grant(granted, ctx);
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
