/*
 * Timer task built by CallbackScheduler.scheduleLeaseCallback: it keeps a lease with its value and
 * timestamp until the timer wheel fires, then finds the router for the cell key and passes all
 * three to deliverLease.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Timer;

/**
 * A delayed flease lease that will be redirected to a routed cell.
 */
class LeaseAcceptTask extends Timer {

    final CallbackScheduler owner;
    final String cellKey;
    final ByteString value;
    final long timestamp;
    final Lease lease;

    LeaseAcceptTask(CallbackScheduler owner, String cellKey, ByteString value,
            long timestamp, Lease lease) {
        super();
        this.owner = owner;
        this.cellKey = cellKey;
        this.value = value;
        this.timestamp = timestamp;
        this.lease = lease;
    }

    @Override
    public void onFire(long time) {
        CellRouter router = owner.lookup(cellKey);
        // A key with no router drops the lease.
        if (router == null) {
            return;
        }
        router.deliverLease(value, timestamp, lease);
    }
}
