package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The catch-up of one volume of the device: the handler completes once the volume's replica is
 * in sync; the latest retryable error is kept for the status.
 */
class VolumeJob {
    final ResultHandler handler;
    volatile RPC$RPCHeader$ErrorResponse lastError;

    VolumeJob(ResultHandler handler) {
        this.handler = handler;
    }
}
