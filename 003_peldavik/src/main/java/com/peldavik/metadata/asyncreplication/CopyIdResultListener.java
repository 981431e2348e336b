/*
 * Callback for a copy result known only by its copy id; the poller's startup scan calls it once
 * for each job it finds.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyResult;

public interface CopyIdResultListener {
    void onCopyResult(String copyId, COPYWORKER$CopyResult copyResult, ServiceUuid ep);
}
