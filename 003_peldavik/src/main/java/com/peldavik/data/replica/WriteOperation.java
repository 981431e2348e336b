/*
 * Holds one client write of a replicated file until the file's queue runs it as a primary
 * operation. ReplicaWriteService.write builds it from the client's arguments and hands it to
 * enqueue. executeLocally fetches the file location, wraps the caller's callback in a
 * DelegatingCallback with that location, and issues the write on the replica connection.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.ExecutionHandler;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;

import java.util.List;

/** A queued client write of a replicated file, carried out by the file's primary. */
class WriteOperation extends PrimaryOperation {
    final long objectNumber;
    final boolean sync;
    final boolean direct;
    final boolean notifyClose;
    final boolean deallocate;
    final List blocks;
    /**
     * Held by reference from construction until executeLocally passes it on to the replica write.
     */
    final ReusableBuffer buffer;
    final EcOptions ecOptions;
    final STORAGESERVICE$WriteRequest$TruncateParameter truncate;

    WriteOperation(AbstractReplicationHandler handler, CapabilityRequest file, long objectNumber, boolean sync,
            boolean direct, boolean notifyClose, boolean deallocate, List blocks, ReusableBuffer buffer,
            EcOptions ecOptions, STORAGESERVICE$WriteRequest$TruncateParameter truncate, ResultHandler callback) {
        super(handler, file, callback);
        this.objectNumber = objectNumber;
        this.sync = sync;
        this.direct = direct;
        this.notifyClose = notifyClose;
        this.deallocate = deallocate;
        this.blocks = blocks;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.truncate = truncate;
    }

    @Override
    void executeLocally() {
        // The location is looked up only when the queue runs the write, not when the write is
        // enqueued.
        FileLocation location = file.getLocation(true);
        ExecutionHandler execution = new DelegatingCallback(location, getCallback());
        // The argument between ecOptions and truncate is always null here. The outcome goes to the
        // DelegatingCallback built above.
        getReplica().write(location, objectNumber, sync, direct, notifyClose, deallocate, blocks, buffer,
                ecOptions, null, truncate, execution, getContext());
    }
}
