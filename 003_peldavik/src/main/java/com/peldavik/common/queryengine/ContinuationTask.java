/*
 * Callback run after a query batch is absorbed. It tells the owning VolumeQueryTask's run whether
 * that volume is finished or needs another batch.
 */
package com.peldavik.common.queryengine;

import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;

/**
 * Continuation task triggered by the absorb batch response function
 */
class ContinuationTask implements Runnable {
    final MRCQUERYRUNNER$QueryResponse response;
    final VolumeQueryTask owner;

    ContinuationTask(VolumeQueryTask task, MRCQUERYRUNNER$QueryResponse response) {
        this.owner = task;
        this.response = response;
    }

    @Override
    public void run() {
        // An empty cursor ends the volume with no error (null). Any other cursor ends only this
        // request, and the next startQuery resumes from the cursor kept in lastResponse.
        if (response.getContinuationCursor().isEmpty()) {
            owner.queryRun.notifyVolumeCompleted(
                    owner.volumeMapping.getUuid(), null, owner.serviceUuid,
                    response.hasServiceUuid() ? response.getServiceUuid() : null);
        } else {
            owner.queryRun.notifyRequestFinished(owner, owner.serviceUuid);
        }
    }
}
