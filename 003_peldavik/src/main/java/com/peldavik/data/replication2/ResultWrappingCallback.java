/*
 * Wraps a response handler so that a successful result reaches the delegate as a SnapshotResult,
 * pairing the returned EcStateSnapshot with the operation's current file state. Errors pass
 * through unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.EcStateSnapshot;
import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ResultWrappingCallback extends ResponseHandler {

  final PrimaryReplicaHandler operation;
  final ResponseHandler delegate;

  ResultWrappingCallback(PrimaryReplicaHandler operation, ResponseHandler delegate) {
    this.operation = operation;
    this.delegate = delegate;
  }

  public void onResult(EcStateSnapshot snapshot, OperationContext context) {
    // currentState() is read when the result arrives, not when the request was made.
    delegate.send(new SnapshotResult(snapshot, operation.fileState.currentState()), context);
  }

  @Override
  public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
    delegate.sendError(error, context);
  }

  @Override
  public void deliver(Object result, OperationContext context) {
    onResult((EcStateSnapshot) result, context);
  }
}
