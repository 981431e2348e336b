package com.peldavik.metadata.attributes;

import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Takes a new volume mode into effect once the transaction storing it has committed, and wakes
 * the thread waiting for that.
 */
class VolumeModeCommitCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final VolumeAccounting accounting;
    private final MRCMANAGEMENT$VolumeMode mode;
    private final CompletionWaiter waiter;

    VolumeModeCommitCallback(VolumeAccounting accounting, MRCMANAGEMENT$VolumeMode mode, CompletionWaiter waiter) {
        this.accounting = accounting;
        this.mode = mode;
        this.waiter = waiter;
    }

    @Override
    public void handleResult(Object result) {
        accounting.volumeModeNumber = mode.getNumber();
        waiter.succeed(result);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        waiter.fail(error);
    }
}
