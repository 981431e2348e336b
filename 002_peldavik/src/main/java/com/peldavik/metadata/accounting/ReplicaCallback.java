/*
 * Scan filter that passes each entry's non-empty delta, with its sequence number delta and key, to
 * the listener. It answers true, without forwarding, for the first entry whose LSN lies past the
 * reference LSN.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.db.core.EntryFilter;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.Collection;

/**
 * Forwards scanned entries to a listener; returns true once an entry lies
 * beyond the reference LSN.
 */
class ReplicaCallback implements EntryFilter {
    final LogSequenceNumber referenceKey;
    final ReplicaEntryListener callback;
    final VolumeDatabase owner;

    ReplicaCallback(VolumeDatabase owner, LogSequenceNumber referenceKey, ReplicaEntryListener callback) {
        this.owner = owner;
        this.referenceKey = referenceKey;
        this.callback = callback;
    }

    @Override
    public boolean visit(LogSequenceNumber last, int seqnoDelta, byte[] key, byte[] value,
            Collection delta) {
        // The check comes before forwarding, so an entry exactly at the reference LSN is still
        // delivered.
        if (last.compareTo(referenceKey) > 0) {
            return true;
        }
        if (!delta.isEmpty()) {
            callback.onEntries(seqnoDelta, key, delta);
        }
        return false;
    }
}
