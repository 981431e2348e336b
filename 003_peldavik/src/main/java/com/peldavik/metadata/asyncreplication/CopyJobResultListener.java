/*
 * Callback for the copy result of a dispatched CopyJob, called by each status poll round with the
 * endpoint that answered.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyResult;

public interface CopyJobResultListener {
    void onCopyJobResult(CopyJob job, COPYWORKER$CopyResult copyResult, ServiceUuid ep);
}
