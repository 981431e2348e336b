/*
 * Answers a request after an attempt to recover an object from other replicas. If the operation's
 * state has become invalid, either outcome sends INVALID_STATE_ERROR. Otherwise a successful
 * recovery answers with the retry response from RpcChecks, and a failed recovery is logged and
 * answered with PrimaryReplicaHandler.checksumMismatchError.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

class RecoveryCallback extends ResultHandler {

  final PrimaryReplicaHandler operation;
  final ResponseHandler resultCallback;
  final FileLocation store;
  final long objectNumber;

  RecoveryCallback(PrimaryReplicaHandler operation, ResponseHandler resultCallback,
      FileLocation store, long objectNumber) {
    this.operation = operation;
    this.resultCallback = resultCallback;
    this.store = store;
    this.objectNumber = objectNumber;
  }

  public void onRecovered(Void result) {
    // stateInvalid is checked first on both paths, so an invalidated operation never gets the
    // retry or checksum answer.
    if (operation.stateInvalid) {
      resultCallback.sendError(ReplicaConnection.INVALID_STATE_ERROR, OperationContext.empty());
    } else {
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "object recovered from backup, primary resumed (f:%s o#:%d)",
            store.getFileInfo().getFileId(), objectNumber);
      }

      // Success is reported through sendError: the caller receives a retry response, not a result.
      resultCallback.sendError(RpcChecks.retryResponse(), OperationContext.empty());
    }
  }

  public void onRecoveryFailed(RPC$RPCHeader$ErrorResponse error) {
    if (operation.stateInvalid) {
      resultCallback.sendError(ReplicaConnection.INVALID_STATE_ERROR, OperationContext.empty());
    } else {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "object has persistent CRC errors and cannot be recovered from other replicas (f:%s o#:%d): %s / %s",
          store.getFileInfo().getFileId(), objectNumber, error.getErrorType(), error.getErrorMessage());

      resultCallback.sendError(PrimaryReplicaHandler.checksumMismatchError, OperationContext.empty());
    }
  }

  @Override
  public void handleResult(Object result) {
    onRecovered((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onRecoveryFailed((RPC$RPCHeader$ErrorResponse) error);
  }
}
