/*
 * Relays each outcome of a write sent to the replicas to the ExecutionHandler next: a replica's
 * response goes to send, an RPC error to sendError, and a failed quorum to handle. The constructor
 * only stores the write's parameters, the primary's handler and the replica list. Every field is
 * final, so the object does not change after construction, and the three outcome methods keep no
 * state of their own.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;

import java.util.List;

/**
 * A write with piggy-backed truncate sent to the replicas by the primary: its outcome goes on to
 * the operation's execution handler.
 */
class ReplicatedWriteOp extends QuorumResponseHandler<GlobalTypes$OSDWriteResponse> {
    final PrimaryReplicaHandler owner;
    /**
     * A raw List, so the compiler does not check its element type here.
     */
    final List replicas;
    final ExecutionHandler next;
    final FileLocation location;
    final long expectedVersion;
    final long newFileSize;
    final STORAGESERVICE$WriteRequest$TruncateParameter parameter;
    final BlockWriteData writeData;
    final ReusableBuffer buffer;
    final EcOptions ecOptions;
    /** The object written. */
    final long objectNumber;

    ReplicatedWriteOp(PrimaryReplicaHandler owner, List replicas, ExecutionHandler next, FileLocation location,
            long expectedVersion, long newFileSize, STORAGESERVICE$WriteRequest$TruncateParameter parameter,
            BlockWriteData writeData, ReusableBuffer buffer, EcOptions ecOptions, long objectNumber) {
        this.owner = owner;
        this.replicas = replicas;
        this.next = next;
        this.location = location;
        this.expectedVersion = expectedVersion;
        this.newFileSize = newFileSize;
        this.parameter = parameter;
        this.writeData = writeData;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.objectNumber = objectNumber;
    }

    @Override
    public void deliver(GlobalTypes$OSDWriteResponse response, OperationContext context) {
        next.send(response, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        next.sendError(error, context);
    }

    /**
     * Unlike the callbacks that unwrap a QuorumError through getErrorResponse, this one hands the
     * whole QuorumError to next.handle, so next decides how to answer a failed quorum.
     */
    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        next.handle(error, context);
    }
}
