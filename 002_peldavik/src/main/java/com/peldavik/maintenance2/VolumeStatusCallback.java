package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives how far the file metadata index of the volume was already converted, and scans on from
 * there.
 */
class VolumeStatusCallback extends Callback<Long, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    VolumeStatusCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Long scannedOffset) {
        owner.scanFromOffset(scannedOffset == null ? 0L : scannedOffset);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
