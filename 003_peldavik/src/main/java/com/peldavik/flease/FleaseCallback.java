package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.proposer.FailureReason;

/**
 * Receives the results of cell operations.
 *
 */
public interface FleaseCallback {

    /**
     * Called with the lease of a cell.
     */
    void onResult(ByteString key, Lease lease);

    /**
     * Called if a problem occurred for a cell.
     */
    void onFailure(ByteString cellId, FailureReason err);
}
