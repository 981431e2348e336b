/*
 * Second step of a locked file size request. Once executeWithLock reports success, onSuccess
 * queues a FileSizeResultCallback for the same file and operation context through the owning
 * ReplicaStateService. An error from that step goes straight to the client's ResultHandler without
 * any file size query.
 */
package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FileSizeCallback extends ResponseHandler<Void> {

    final ResultHandler callback;
    final CapabilityRequest fileRef;

    final ReplicaStateService owner;

    FileSizeCallback(ReplicaStateService owner, CapabilityRequest fileRef, ResultHandler callback) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void response, OperationContext context) {
        owner.enqueue(fileRef, context,
                new FileSizeResultCallback(this, fileRef, callback));
    }

    @Override public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        callback.fail(error);
    }
}
