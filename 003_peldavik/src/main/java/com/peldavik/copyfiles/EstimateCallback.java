/*
 * Stores the estimated file count and byte size in the job's metrics and then starts listing
 * source entries. On failure it reports the error, and listing is not started from this path.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class EstimateCallback extends ResultHandler {
    final CopyFilesJob job;

    EstimateCallback(CopyFilesJob job) {
        this.job = job;
    }

    public void onEstimate(SizeAndFileCount estimate) {
        job.taskState.getMetrics().setFileCount(estimate.getFileCount());
        job.taskState.getMetrics().setSizeBytes(estimate.getSizeInBytes());

        // Listing starts only after both values have been stored.
        job.sourceIterator.startListing();
    }

    public void onEstimateError(RPC$RPCHeader$ErrorResponse error) {
        job.reportError("estimating file count and size", error);

    }

    @Override
    public void onSuccess(Object result) {
        onEstimate((SizeAndFileCount) result);
    }

    @Override
    public void onFailure(Object error) {
        onEstimateError((RPC$RPCHeader$ErrorResponse) error);
    }
}
