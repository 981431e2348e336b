/*
 * Each of the three delivery paths forwards to the delegate inside try and closes the store in
 * finally, so the store is closed even if the delegate throws. The one-argument constructor uses
 * QuorumResponseHandler's no-op handler as the delegate.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A wrapper for a result handler that closes the given store after invoking
 * the delegate callback.
 */
public class StoreClosingCallback extends QuorumResponseHandler {

  private final FileLocation store;
  private final ResponseHandler delegate;

  public StoreClosingCallback(FileLocation store) {
    this(store, QuorumResponseHandler.getNoOpHandler());
  }

  public StoreClosingCallback(
      FileLocation store, ResponseHandler delegate) {
    this.store = store;
    this.delegate = delegate;
  }

  @Override
  public void deliver(Object result, OperationContext context) {
    try {
      delegate.send(result, context);
    } finally {
      store.close();
    }
  }

  @Override
  public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
    try {
      delegate.sendError(error, context);
    } finally {
      store.close();
    }
  }

  @Override
  public void onFailure(QuorumError quorumError, OperationContext context) {
    // A quorum failure needs the delegate to be a QuorumResponseHandler. Otherwise the cast
    // throws, and finally still closes the store.
    try {
      ((QuorumResponseHandler) delegate).handle(quorumError, context);
    } finally {
      store.close();
    }
  }
}
