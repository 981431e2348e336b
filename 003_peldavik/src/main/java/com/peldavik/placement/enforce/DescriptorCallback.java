/*
 * Handles the reply to a FilePlacementEnforcer's forget-orphaned-file request. A null descriptor
 * finishes the file as gone. Any other descriptor is copied through the enforcer's storage client,
 * and an error reply fails the enforcer's callback.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DescriptorCallback extends ResultHandler {
    final FilePlacementEnforcer parent;
    
    DescriptorCallback(FilePlacementEnforcer parent) {
        this.parent = parent;
    }

    public void onDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        // No descriptor means there is nothing left to copy, so the file is marked gone and
        // succeeds without a copy request.
        if (descriptor == null) {
            parent.state.fileGone = true;
            parent.callback.succeed(parent.state);
        } else {
            // The PlacementCallback built here finishes the same enforcer once the copy reports
            // back.
            parent.storageClient.copy(descriptor, parent.localRegistry, parent.skipDeleteForDrain, new PlacementCallback(this));
        }
    }
    
    public void onErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse) {
        parent.callback.fail(errorResponse);
    }

    @Override
    public void onSuccess(Object result) {
        onDescriptor((FILEDATAMODEL$FileStorageDescriptor) result);
    }

    @Override
    public void onFailure(Object error) {
        onErrorResponse((RPC$RPCHeader$ErrorResponse) error);
    }
}
