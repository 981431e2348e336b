/*
 * Receives the outcome of a primary's fast reset and forwards it to the next ResponseHandler. Each
 * of the three outcome methods first stops the fence timer, then checks the owner's stateInvalid
 * flag. When that flag is set, the method only logs and passes on a success (the result in
 * onSuccess, null otherwise), so an invalidated handler never forwards an error. Only onSuccess
 * changes owner state: it clears loadStateTimer, stores resetEpoch on the capability and sets
 * initialized, which is why the error paths assert that initialized is still unset.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FastResetHandler extends QuorumResponseHandler<Void> {
    final LatencyTimer fence;
    final FileLocation replica;
    final ResponseHandler<Void> next;
    final long resetEpoch;
    final PrimaryReplicaHandler owner;

    FastResetHandler(
            PrimaryReplicaHandler owner,
            LatencyTimer fence,
            FileLocation replica,
            ResponseHandler<Void> next,
            long resetEpoch) {
        this.owner = owner;
        this.fence = fence;
        this.replica = replica;
        this.next = next;
        this.resetEpoch = resetEpoch;
    }

    @Override
    public void onSuccess(Void result, OperationContext context) {
        fence.stop();

        if (owner.stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary:Init aborted replication operation handler is "
                            + "invalid (f:%s d:%s)",
                    replica.getCapability().getFileId(),
                    replica.getCapability().getDevice());
            next.send(result, context);
            return;
        }
        // Nulling the field makes any later pass through this check skip the stop.
        if (owner.loadStateTimer != null) {
            owner.loadStateTimer.stop();
            owner.loadStateTimer = null;
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "Primary fast reset complete (f:%s uuid:%s)",
                replica.getCapability().getFileId(),
                replica.getCapability().getDevice());
        // The epoch is written before initialized is set and before next is notified, so the next
        // handler already sees the reset epoch.
        replica.getCapability().setEpoch(resetEpoch);
        owner.initialized = true;

        // next.send runs while the location returned by getLocation(true) is open;
        // try-with-resources closes it once send returns or throws.
        try (FileLocation r = replica.getCapability().getLocation(true)) {
            next.send(result, context);
        }
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        fence.stop();

        if (owner.stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary:Init aborted replication operation handler is "
                            + "invalid (f:%s d:%s)",
                    replica.getCapability().getFileId(),
                    replica.getCapability().getDevice());
            next.send(null, context);
            return;
        }
        assert !owner.initialized;
        next.sendError(error, context);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        fence.stop();

        if (owner.stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Primary:Init aborted replication operation handler is "
                            + "invalid (f:%s d:%s)",
                    replica.getCapability().getFileId(),
                    replica.getCapability().getDevice());
            next.send(null, context);
            return;
        }
        assert !owner.initialized;
        next.handle(error, context);
    }
}
