/*
 * Last step of the deleteTmpFile chain, turning the forwarding client's result into a
 * TimestampCheckResult for the caller.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

class SyncAttributesResultCallback extends ResultHandler {
  final SyncAttributesCallback owner;

  SyncAttributesResultCallback(SyncAttributesCallback owner) {
    this.owner = owner;
  }

  public void onSuccess(Void result) {
    this.owner.callback.succeed(TimestampCheckResult.OK);
  }

  public void onError(IOException error) {
    // An EINVAL from a DispatcherException counts as a timestamp mismatch and is reported as
    // success with TIMESTAMPS_MISMATCH. Every other error, including non-dispatcher exceptions,
    // fails the caller.
    if (error instanceof DispatcherException) {
      RPC$POSIXErrno posixErrno = ((DispatcherException)error).getPosixError();
      if (posixErrno == RPC$POSIXErrno.POSIX_ERROR_EINVAL) {
        this.owner.callback.succeed(TimestampCheckResult.TIMESTAMPS_MISMATCH);
        return;
      }
    }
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
