/*
 * Receives the file count and byte size of the volume for EnforcePlacementTask and stores them in
 * the progress counters. An empty volume finishes the task at once; any other count continues with
 * initialize. An error reply goes to the task's onError.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class VolumeCountCallback extends ResultHandler {
    final EnforcePlacementTask parent;
    VolumeCountCallback(EnforcePlacementTask parent) {
        this.parent = parent;
    }
    
    public void onFileCount(SizeAndFileCount fileCount) {
        ((PlacementProgress) parent.task.getProgress()).getCounters().setFileCount(fileCount.getFileCount());
        ((PlacementProgress) parent.task.getProgress()).getCounters().setSizeBytes(fileCount.getSizeInBytes());
        // With zero files, no layout request is made and no pool is built: onExhausted publishes
        // accounting and finishes straight away. A count of 1 or more goes on to initialize.
        if (fileCount.getFileCount() == 0) {
            parent.onExhausted();
        } else {
            parent.initialize();
        }
    }
    
    public void onResponseError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // The task decides between abort for a failover and finish for any other error.
        parent.onError(errorResponse);
    }

    @Override
    public void onSuccess(Object result) {
        onFileCount((SizeAndFileCount) result);
    }

    @Override
    public void onFailure(Object error) {
        onResponseError((RPC$RPCHeader$ErrorResponse) error);
    }
}
