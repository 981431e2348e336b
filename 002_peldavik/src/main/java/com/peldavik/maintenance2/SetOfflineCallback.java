/*
 * First step after the volume is taken offline: the owner's mode is updated, then the volume
 * status is fetched, and that reply sets where the index scan begins; failures go to handleError.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The volume is offline: the conversion starts with its current status.
 */
class SetOfflineCallback extends Callback<Void, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    SetOfflineCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void aVoid) {
        owner.volumeMode = MRCMANAGEMENT$VolumeMode.OFFLINE;
        owner.fetchVolumeStatus();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
