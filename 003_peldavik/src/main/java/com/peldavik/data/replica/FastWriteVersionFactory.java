package com.peldavik.data.replica;

import com.peldavik.data.replication2.Countable;

/**
 * This class hands out monotonic fast write version based on a base number
 * and a stride. All version are larger than or equal to 10.
 */
public class FastWriteVersionFactory {

    private final static long MIN_VERSION = 10;
    private final static long MAX_VERSION = Integer.MAX_VALUE;

    final long stride;

    FastWriteVersionFactory(long stride) {
        assert stride > 0;
        this.stride = stride;
    }

    /**
     * Gets a version source which returns fast committed write versions for the
     * given replica.
     *
     * @param replicaCount
     *            the number of replicas in this replica set.
     */
    Countable createVersionSource(long base, int replicaCount) {
        // The local stride shadows the field. Example: base 120, 4 replicas gives 30; with a field
        // stride of 2 the counter starts at 60. A replicaCount of 0 throws ArithmeticException.
        long stride = base / replicaCount;
        assert stride >= MIN_VERSION;
        assert stride < MAX_VERSION;
        return new FastWriteVersionCounter(this, stride);
    }

    public static boolean isValidVersion(long version) {
        // Upper bound is exclusive, matching where FastWriteVersionCounter stops.
        return version >= MIN_VERSION && version < MAX_VERSION;
    }

}
