package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.TimeSync;

/**
 * A lease on a flease cell: its value, holder and timeout.<br />
 * Equality compares holder and timeout only.
 */
public class Lease {

    /**
     * The empty Lease.<br />
     * Both holder and lease timeout are not valid or set,
     * the value field is the empty (invalid) byte string.
     */
    public static final Lease NONE = new Lease(ByteString.EMPTY, null, 0);

    private final ByteString value;
    private final String      holder;
    private final long        expiryMs;

    /**
     * Create a Lease for the provided value.
     */
    public Lease(ByteString value, String holder, long expiryMs) {
        // Value must not be null; NONE uses ByteString.EMPTY rather than null.
        assert value != null;
        this.value = value;
        this.holder = holder;
        this.expiryMs = expiryMs;
    }
    
    /**
     * Return the lease value (an arbitrary byte array identifying the cell).
     */
    public ByteString getValue() {
        return value;
    }
    
    /**
     * Return the lease holder, may be <code>null</code>.
     */
    public String getHolder() {
        return holder;
    }
    
    /**
     * Return the lease timeout time.
     */
    public long getLeaseTimeoutMs() {
        return expiryMs;
    }
    
    /**
     * Return <code>true</code> if the lease is still valid at the
     * current time point.
     */
    public boolean isValid() {
        // Compares the current time against the expiry, so a lease with expiry 0 never counts as
        // valid.
        return TimeSync.getMicros() < expiryMs; 
    }
    
    /**
     * True for lease with no timeout.
     */
    public boolean hasNoTimeout() {
        return expiryMs == 0; 
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Lease) {
            Lease otherLease = (Lease) other;
            // Value is deliberately not compared. Two leases with the same holder and timeout are
            // equal even when their values differ.
            boolean timeoutEqual = otherLease.expiryMs == expiryMs;
            return sameHolder(otherLease) && timeoutEqual;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Lease must not be used as a key in hash-based collections; hashCode() always throws.
        throw new UnsupportedOperationException("Not implemented.");
    }
    
    /**
     * Check if two leases have the same holder.
     * (Both may be non-null but have different identity).
     */
    public boolean sameHolder(Lease other) {
        // Two null holders count as the same holder. A null holder and a non-null holder never do.
        return (other.holder == holder)
        || (other.holder != null && holder != null && other.holder.equals(holder));
    }
    
    @Override
    public String toString() {
        return value.toStringUtf8() + ":" + holder + "/" + expiryMs;
    }

}
