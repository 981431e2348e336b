/*
 * Bridges a successful preceding step to a storage commit. deliver hands the capability request
 * and its five long values, unchanged and in order, to commitObjects, which reports to
 * nextCallback. An error from the preceding step never reaches storage and is passed to
 * failCallback as is.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Once the preceding step succeeded, commits the objects in the storage;
 * failures go to the fail callback.
 */
class CommitIdCallback extends ResponseHandler {

    final BackupOperation owner;
    final CapabilityRequest ecObject;
    final long first;
    final long second;
    final long third;
    final long fourth;
    final long fifth;
    final ResponseHandler nextCallback;
    final ResponseHandler failCallback;

    CommitIdCallback(BackupOperation owner,
            CapabilityRequest ecObject,
            long first, long second,
            long third, long fourth,
            long fifth,
            ResponseHandler nextCallback,
            ResponseHandler failCallback) {
        this.owner = owner;
        this.ecObject = ecObject;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.nextCallback = nextCallback;
        this.failCallback = failCallback;
    }

    public void commitObjectVersion(Void none, OperationContext ctx) {
        owner.storage.commitObjects(ecObject, first, second, third, fourth, fifth,
                nextCallback, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        failCallback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        // Casting to Void accepts only null; commitObjectVersion ignores the value and takes all
        // its inputs from the fields.
        commitObjectVersion((Void) value, ctx);
    }
}
