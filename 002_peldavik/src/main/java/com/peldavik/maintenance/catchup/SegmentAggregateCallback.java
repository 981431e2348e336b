package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * After a failed segment the file is loaded again: a file that is gone meanwhile needs no catch
 * up, so its error is dropped. The file's result then goes to the task.
 */
class SegmentAggregateCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final SegmentCatchUpGroup group;

    SegmentAggregateCallback(SegmentCatchUpGroup group) {
        this.group = group;
    }

    @Override
    public void onSuccess(Object file) {
        if (file == null) {
            group.aggregate.errorType = null;
            group.aggregate.errorDetail = null;
        }
        group.parentCallback.onSuccess(group.aggregate);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        group.parentCallback.onFailure(error);
    }
}
