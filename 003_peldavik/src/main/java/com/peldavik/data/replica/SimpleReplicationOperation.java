/*
 * Queued form of SimpleReplicationHandler.replicateToPrimary. After the device and replica checks
 * in PrimaryOperation.run, it calls forwardToPrimary with the prepared replica and context.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

class SimpleReplicationOperation extends PrimaryOperation {

    final SimpleReplicationHandler handler;

    SimpleReplicationOperation(SimpleReplicationHandler handler, CapabilityRequest file, ResultHandler callback) {
        super(handler, file, callback);
        this.handler = handler;
    }

    @Override
    void executeLocally() {
        handler.forwardToPrimary(getReplica(), file, getCallback(), getContext());
    }

}
