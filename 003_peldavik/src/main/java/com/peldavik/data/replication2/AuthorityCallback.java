/*
 * Relays the local primary's authority outcome to its PrimaryState. Both success and error end in
 * onAuthorityEstablished, and an error is recorded first so that completion reports failure.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class AuthorityCallback extends ResponseHandler {
  final PrimaryState owner;
  final String fileId;

  AuthorityCallback(PrimaryState owner, String fileId) {
    this.owner = owner;
    this.fileId = fileId;
  }

  public void onPrimaryReady(Void v, OperationContext context) {
    owner.onAuthorityEstablished(context);
  }

  @Override
  public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
    Logging.logMessage(Logging.LEVEL_WARN, this,
        "(f:%s) Local primary could not establish authoritative state: %s", fileId,
        TextFormat.shortDebugString(error));
    // record response to mark it as failed.
    owner.recordResponse(null, error);
    owner.onAuthorityEstablished(context);
  }

  @Override
  public void deliver(Object result, OperationContext context) {
    onPrimaryReady((Void) result, context);
  }
}
