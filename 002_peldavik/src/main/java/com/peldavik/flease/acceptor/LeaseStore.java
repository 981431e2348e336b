package com.peldavik.flease.acceptor;

import com.google.protobuf.ByteString;

/**
 * Receives the lease an acceptor has learned for a cell. A null holder with timeout 0 means the
 * cell has no lease (it was returned).
 */
public interface LeaseStore {

    void setLease(ByteString cellId, String leaseHolderId, long leaseTimeoutMs);
}
