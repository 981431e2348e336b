/*
 * Wraps a lock proto together with a mutable lease expiry. The entry checks whether its byte range
 * overlaps the ranges of other entries in the same namespace, and it bases its equality on the
 * proto alone.
 */
package com.peldavik.data.lock;

import com.peldavik.proto.STORAGESERVICE$Lock;
import com.peldavik.proto.STORAGESERVICE$Lock$LockNamespace;

import java.util.Collection;

/** A byte range lock of a file and when its lease expires. */
public class LockEntry {
    private final STORAGESERVICE$Lock lock;
    /**
     * The only mutable state, so a lease can be renewed in place without building a new entry.
     */
    private long expiry;

    public LockEntry(STORAGESERVICE$Lock lock, long expiry) {
        this.lock = lock;
        this.expiry = expiry;
    }

    public STORAGESERVICE$Lock$LockNamespace getNamespace() {
        return lock.getLockNamespace();
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public STORAGESERVICE$Lock toProto() {
        return lock;
    }

    private long end() {
        // The end is exclusive, and a negative length means the range has no bound. For example,
        // offset 100 and length 50 give an end of 150, while offset 100 and length -1 give
        // Long.MAX_VALUE.
        return lock.getLength() < 0 ? Long.MAX_VALUE : lock.getOffset() + lock.getLength();
    }

    /** Whether the range overlaps a range of the same namespace among the given locks. */
    public boolean overlapsAny(Collection locks) {
        for (Object o : locks) {
            LockEntry other = (LockEntry) o;
            // This is the half-open interval test. The ranges [100,150) and [150,200) do not
            // overlap, but [100,150) and [149,200) do.
            if (other.getNamespace() == getNamespace() && other.lock.getOffset() < end()
                    && lock.getOffset() < other.end()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Expiry is left out of equals and hashCode, so renewing a lease never changes where an
        // entry sits in a set or map.
        return o instanceof LockEntry && ((LockEntry) o).lock.equals(lock);
    }

    @Override
    public int hashCode() {
        return lock.hashCode();
    }
}
