/*
 * Receives the file count and byte size of a catch-up task's scope and stores both in the scrub
 * metrics. It then ends the task or moves on to initialize; a failed count goes to the task's
 * error path.
 */
package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.scrub.ScrubProgress;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class CatchUpCountCallback extends Callback<SizeAndFileCount, RPC$RPCHeader$ErrorResponse> {
    final CatchUpTask parent;

    CatchUpCountCallback(CatchUpTask parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(SizeAndFileCount counts) {
        ((ScrubProgress) parent.task.getProgress()).getMetrics().setFileCount(
                counts.getFileCount());
        ((ScrubProgress) parent.task.getProgress()).getMetrics().setSizeBytes(
                counts.getSizeInBytes());
        // With zero files there is nothing to catch up, so the task completes without error and no
        // scan is opened.
        if (counts.getFileCount() == 0) {
            parent.onRangeFinished();
        } else {
            parent.initialize();
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        parent.onRangeError(error);
    }
}
