package com.peldavik.data.capability;

import com.google.protobuf.ByteString;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replicas of files that this device was removed from, by the replica set version since which
 * the device is no longer part of the file's replica set. Entries expire after a while.
 */
public class LocalReplicaStore {
    /** Version of a file that was never blacklisted here. */
    public static final long NO_VERSION = -42L;

    private final long expirySeconds;
    private final Map<ByteString, long[]> blacklisted = new ConcurrentHashMap<>();

    public LocalReplicaStore(long expirySeconds) {
        this.expirySeconds = expirySeconds;
    }

    public long getVersion(ByteString fileId) {
        long[] entry = blacklisted.get(fileId);
        return entry == null ? NO_VERSION : entry[0];
    }

    public void blacklist(ByteString fileId, long replicaSetVersion, long nowSeconds) {
        blacklisted.merge(fileId, new long[] {replicaSetVersion, nowSeconds},
                (old, add) -> old[0] >= add[0] ? old : add);
    }

    /** The device is part of the file's replica set again (after the given version). */
    public void restore(ByteString fileId, long version) {
        blacklisted.computeIfPresent(fileId, (key, old) -> old[0] <= version ? null : old);
    }

    public void purgeExpired(long nowSeconds) {
        for (Iterator<long[]> it = blacklisted.values().iterator(); it.hasNext(); ) {
            if (it.next()[1] + expirySeconds < nowSeconds) {
                it.remove();
            }
        }
    }
}
