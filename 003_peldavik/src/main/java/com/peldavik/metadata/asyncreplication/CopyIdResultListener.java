package com.peldavik.metadata.asyncreplication;

import com.peldavik.common.uuid.ServiceUuid;
import com.peldavik.proto.COPYWORKER;

/**
 * Called once per job found by the startup scan, with its copyId and the node that reported it.
 */
public interface CopyIdResultListener {
    void onCopyResult(String copyId, COPYWORKER.CopyResult copyResult, ServiceUuid ep);
}
