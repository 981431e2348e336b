/*
 * Final step of the commitTmpFile chain. It reports success to the original caller as null, or
 * turns the forwarding client's IOException into an error response and fails the caller, reaching
 * that handler through the owning RestoreTimesCallback.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

class RestoreTimesResultCallback extends ResultHandler {
  final RestoreTimesCallback owner;

  RestoreTimesResultCallback(RestoreTimesCallback owner) {
    this.owner = owner;
  }

  public void onSuccess(Void result) {
    this.owner.callback.succeed(null);
  }

  public void onError(IOException error) {
    this.owner.callback.fail(RpcChecks.toErrorResponse(error));
  }

  @Override
  public void handleSuccess(Object result) {
    onSuccess((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onError((IOException) error);
  }
}
