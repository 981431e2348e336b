/*
 * Completes or retries one forwarded replication of a file, serving as the response handler that
 * ReplicationHandler.forwardReplicate passes to the replica's forwardTo. A success goes to the
 * wrapping handler. A RETRY, RETRY_OTHER_IMMEDIATELY or REDIRECT error closes this attempt's
 * location and calls the owner's replicate again with the caller's original handler, so the new
 * attempt builds its own location and wrapper. Any other error fails the wrapping handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Retries the replication of a file on local errors and on redirects to this device.
 */
class BackupResetCallback extends ResponseHandler {

    final ReplicationHandler owner;
    /**
     * Wrapping handler built around fileStream and the caller's handler; it receives the success
     * and every error that is not retried.
     */
    final ResultHandler callback;
    final CapabilityRequest file;
    final ReplicaConnection replica;
    final FileLocation fileStream;
    /**
     * The caller's own handler, passed unwrapped into each retry so that wrappers do not pile up
     * across attempts.
     */
    final ResultHandler resetCallback;

    BackupResetCallback(ReplicationHandler replicator, ResultHandler loader, CapabilityRequest file,
            ReplicaConnection replica, FileLocation sourceFile, ResultHandler resetCallback) {
        this.owner = replicator;
        this.callback = loader;
        this.file = file;
        this.replica = replica;
        this.fileStream = sourceFile;
        this.resetCallback = resetCallback;
    }

    @Override
    public void deliver(Object response, OperationContext info) {
        completeReset((Void) response, info);
    }

    public void completeReset(Void response, OperationContext info) {
        callback.succeed(response);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext info) {
        if (error.getErrorType() == RPC$ErrorType.RETRY || error.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Retry reset file on local error (f:%s state:%s): %s",
                        file.getDeviceId(), file.getFileId(), replica.getState(), error);
            }
            // The location is closed before retrying because the retried path reaches
            // forwardReplicate again, which takes a new location with getLocation(true).
            fileStream.close();
            // A new OperationContext is created for the retry, so replicate checks abandonment
            // against it rather than against the context that delivered the error.
            owner.replicate(file, resetCallback, OperationContext.create());
        } else if (error.getErrorType() == RPC$ErrorType.REDIRECT) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) Retry reset file on redirect to self (f:%s state:%s)",
                        file.getDeviceId(), file.getFileId(), replica.getState());
            }
            fileStream.close();
            owner.replicate(file, resetCallback, OperationContext.create());
        } else {
            callback.fail(error);
        }
    }
}
