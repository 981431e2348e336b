/*
 * Contract between callers and a copy dispatcher: request and cancel copies identified by copyId,
 * rescan workers, stop all jobs, and shut down the dispatcher.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyResult;

public interface CopyDispatcher {
    public void scan();
    public String startCopy(COPYWORKER$CopyLocation source,
            COPYWORKER$CopyLocation target, long expectedBytes,
            ResultHandler handler)
                throws ErrorResponseException;
    public void cancelAll();
    public boolean cancel(String copyId);
    public void shutdown();
}
