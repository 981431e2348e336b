/*
 * Handles the outcome of one MirrorStep. On success it forwards any pending entries to the
 * metadata writer for the step's target volume, and it completes the caller's handler only for the
 * last step of a batch. On error it fails the caller's handler at once, whichever step it is.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

class ReplayResponseHandler extends ResultHandler<LogSequenceNumber, RPC$RPCHeader$ErrorResponse> {
    final List pendingEntries;
    final MirrorStep owner;

    ReplayResponseHandler(MirrorStep owner, List pendingEntries) {
        this.owner = owner;
        this.pendingEntries = pendingEntries;
    }

    @Override
    public void onSuccess(LogSequenceNumber lastLogSequenceNumber) {

        // An empty list sends nothing, so steps without pending entries make no forwarder call.
        if (!pendingEntries.isEmpty()) {
            owner.replayer.forwarder.putEntries(owner.targetVolume,
                    pendingEntries);
        }

        // only the last entry of a batch completes the handler
        if (owner.last) {
            owner.handler.succeed(null);
        }
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // Any step's error fails the shared handler, not only the last step's.
        owner.handler.fail(error);
    }

}
