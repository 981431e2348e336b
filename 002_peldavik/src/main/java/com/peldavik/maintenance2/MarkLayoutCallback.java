/*
 * Final step of the conversion: once the layout version is written, it is recorded on the owner
 * and the volume is brought online; a failure goes to the owner's shared error handling.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The volume has the new layout version: it goes online again.
 */
class MarkLayoutCallback extends Callback<Void, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    MarkLayoutCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void aVoid) {
        owner.layoutVersion = VolumeDirectoryUpdateTask.TARGET_LAYOUT_VERSION;
        owner.setVolumeOnline();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
