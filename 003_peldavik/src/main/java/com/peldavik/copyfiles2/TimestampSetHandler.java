/*
 * Maps the forwarding client's reply into a compare result for the downstream handler. A success
 * gives OK, and an invalid-argument POSIX error counts as a timestamp mismatch instead of a
 * failure. Any other IO error fails with its converted error response.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

class TimestampSetHandler extends ResultHandler<Void, IOException> {

  final PeldavikCopyLocation owner;
  final ResultHandler downstream;

  TimestampSetHandler(PeldavikCopyLocation owner, ResultHandler downstream) {
    this.owner = owner;
    this.downstream = downstream;
  }

  @Override
  public void onSuccess(Void aVoid) {
    downstream.succeed(CompareResult.OK);
  }

  @Override
  public void onFailure(IOException e) {
    if (e instanceof DispatcherException && ((DispatcherException) e).getPosixError() == RPC$POSIXErrno.POSIX_ERROR_EINVAL) {
      downstream.succeed(CompareResult.TIMESTAMPS_MISMATCH);
    } else {
      downstream.fail(RpcChecks.toErrorResponse(e));
    }
  }

}
