/*
 * Stores a client truncate until the file's queue runs it as a primary operation.
 * ReplicaWriteService.truncate creates it and passes it to enqueue. executeLocally then truncates
 * through the replica connection, and the result reaches the caller through a DelegatingCallback
 * that also holds the file location.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.ExecutionHandler;
import com.peldavik.foundation.concurrent.ResultHandler;

/** A queued client truncate of a replicated file, carried out by the file's primary. */
class TruncateOperation extends PrimaryOperation {
    final long newFileSize;
    final long truncateEpoch;
    final EcOptions ecOptions;

    TruncateOperation(AbstractReplicationHandler handler, CapabilityRequest file, long newFileSize,
            long truncateEpoch, EcOptions ecOptions, ResultHandler callback) {
        super(handler, file, callback);
        this.newFileSize = newFileSize;
        this.truncateEpoch = truncateEpoch;
        this.ecOptions = ecOptions;
    }

    @Override
    void executeLocally() {
        // The location is fetched when the queue runs the operation, not when the operation is
        // constructed.
        FileLocation location = file.getLocation(true);
        ExecutionHandler execution = new DelegatingCallback(location, getCallback());
        getReplica().truncate(location, newFileSize, truncateEpoch, ecOptions, execution, getContext());
    }
}
