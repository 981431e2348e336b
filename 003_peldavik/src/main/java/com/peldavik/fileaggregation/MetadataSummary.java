/*
 * Immutable result of MetadataAggregator; equality compares truncate epoch, commit id and dirty
 * flag, so summaries that differ only in ungracefullyClosed are equal.
 */
package com.peldavik.fileaggregation;

public class MetadataSummary {
    public final long truncateEpoch;
    public final long ecCommitId;
    public final boolean ecDirty;
    public final boolean ungracefullyClosed;

    MetadataSummary(long truncateEpoch, long ecCommitId, boolean ecDirty, boolean ungracefullyClosed) {
        this.truncateEpoch = truncateEpoch;
        this.ecCommitId = ecCommitId;
        this.ecDirty = ecDirty;
        this.ungracefullyClosed = ungracefullyClosed;
    }

    public boolean isSameAs(MetadataSummary other) {
        return ecCommitId == other.ecCommitId
            && ecDirty == other.ecDirty
            && truncateEpoch == other.truncateEpoch;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MetadataSummary) {
            return isSameAs((MetadataSummary) o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: epoch 3, commit 1 and clean give 3 + Long.reverse(1), whose low 32 bits are 3;
        // dirty negates the sum and gives -3.
        return (int) ((ecDirty ? -1 : 1) * (truncateEpoch + Long.reverse(ecCommitId)));
    }
}
