/*
 * Hands out update versions for one primary epoch. Each version is packed with the epoch into a
 * long: epoch in the high 32 bits, version in the low 32. Versions start at 1 and grow. getCount
 * issues one at a time, while reserveVersions claims a block and returns an EpochRange that issues
 * it later. When versions run out both throw RETRY_OTHER_IMMEDIATELY, and an epoch of
 * Integer.MAX_VALUE makes both throw PRIMARY_EPOCH_RANGE_EXHAUSTED.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

public class EpochCounter implements Countable {

    static final int MAX_VERSION = Integer.MAX_VALUE;

    private static final int INITIAL_EPOCH = 1;

    /**
     * Limit used by both allocation checks; a non-final copy of MAX_VERSION.
     */
    static int maxVersion = Integer.MAX_VALUE;

    private static final int VERSION_BITS = 32;

    final int primaryEpoch;

    /**
     * Next version to hand out, read and written only under this object's lock.
     */
    private int nextVersion;

    EpochCounter() {
        this(INITIAL_EPOCH);
    }

    public EpochCounter(int primaryEpoch) {
        assert primaryEpoch > 0;
        this.primaryEpoch = primaryEpoch;
        nextVersion = INITIAL_EPOCH;
    }

    /**
     * Reserves the next {@code range} versions and returns a counter over them.
     */
    public synchronized Countable reserveVersions(final int range)
            throws ErrorResponseException {
        if (isExhausted(primaryEpoch)) {
            throw new ErrorResponseException(RPC$ErrorType.PRIMARY_EPOCH_RANGE_EXHAUSTED, "The file is now " +
                    "unmodifiable because its update version range has been exhausted. " +
                    "Please copy the file content to a new inode.");
        }
        // With maxVersion 2147483647 and range 100, the reservation succeeds only while
        // nextVersion is at most 2147483547.
        if (nextVersion > maxVersion - range) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Increasing primary epoch now; " +
                    "IO will resume after the reset, no action required.");
        }
        int startVersion = nextVersion; // inclusive
        nextVersion += range;
        // nextVersion now points past the block, so the range covers startVersion up to, but
        // excluding, that value.
        return new EpochRange(this, nextVersion, startVersion);
    }

    /**
     * Returns next update version counter value.
     * Throws an ErrorResponseException with error type RETRY_OTHER_IMMEDIATELY when the
     * sequence limit is reached.
     */
    @Override
    @SneakyThrows
    public synchronized long getCount() throws ErrorResponseException { // implements Countable
        if (isExhausted(primaryEpoch)) {
            throw new ErrorResponseException(RPC$ErrorType.PRIMARY_EPOCH_RANGE_EXHAUSTED, "The file is now " +
                    "unmodifiable because its update version range has been exhausted. " +
                    "Please copy the file content to a new inode.");
        }
        // The last version issued is maxVersion - 1; reaching maxVersion throws instead of issuing
        // it.
        if (nextVersion == maxVersion) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "Increasing primary epoch now; " +
                    "IO will resume after the reset, no action required.");
        }
        return packEpoch(primaryEpoch, nextVersion++);
    }

    public int getPrimaryEpoch() {
        return primaryEpoch;
    }

    public synchronized int getCurrentVersion() {
        return nextVersion;
    }

    static long packEpoch(int primaryEpoch, int updateVersion) {
        Preconditions.checkArgument(primaryEpoch > 0);
        Preconditions.checkArgument(updateVersion > 0);
        // Example: epoch 2 and version 5 give (2 << 32) + 5 = 8589934597, and extractEpoch shifts
        // that back to 2.
        return ((long) primaryEpoch << VERSION_BITS) + updateVersion;
    }

    public static int extractEpoch(long epochVersion) {
        assert epochVersion >= 0;
        return (int) (epochVersion >> VERSION_BITS);
    }

    public static boolean isExhausted(long epochVersion) {
        assert epochVersion >= 0;
        return epochVersion >= MAX_VERSION;
    }

    public static int epochOf(long epochVersion) {
        return extractEpoch(epochVersion);
    }

    /** Whether a primary epoch can not be incremented any further. */
    public static boolean isMaxEpoch(long primaryEpoch) {
        return primaryEpoch >= Integer.MAX_VALUE;
    }
}
