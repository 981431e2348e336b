package com.peldavik.placement.enforce;

import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The copy result's content is not inspected. Any success completes the file with its current
 * state, ORPHANED_FILE.
 */
class PlacementCallback extends ResultHandler {
    final DescriptorCallback parent;

    PlacementCallback(DescriptorCallback parent) {
        this.parent = parent;
    }

    public void onCopied(BatchResult result) {
        parent.parent.callback.succeed(parent.parent.state);
    }
    
    public void onErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse) {
        parent.parent.callback.fail(errorResponse);
    }

    @Override
    public void onSuccess(Object result) {
        onCopied((BatchResult) result);
    }

    @Override
    public void onFailure(Object error) {
        onErrorResponse((RPC$RPCHeader$ErrorResponse) error);
    }
}
