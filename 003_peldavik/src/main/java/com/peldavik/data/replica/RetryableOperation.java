package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;

/** A primary operation whose errors go through the handler's replica error handling. */
abstract class RetryableOperation extends PrimaryOperation {
    RetryableOperation(ReplicationHandler handler, CapabilityRequest file, ReplicaErrorHandler callback) {
        super(handler, file, callback);
    }
}
