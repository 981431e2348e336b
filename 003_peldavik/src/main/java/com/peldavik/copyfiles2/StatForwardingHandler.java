/*
 * Passes a file metadata lookup result from ensureFile unchanged to the downstream handler: the
 * record on success, and the error response on failure.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class StatForwardingHandler extends ResultHandler<FileMetadataRecord, RPC$RPCHeader$ErrorResponse> {

  final PeldavikCopyLocation owner;
  final ResultHandler downstream;

  StatForwardingHandler(PeldavikCopyLocation owner, ResultHandler downstream) {
    this.owner = owner;
    this.downstream = downstream;
  }

  @Override
  public void onSuccess(FileMetadataRecord r) {
    downstream.succeed(r);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    downstream.fail(error);
  }

}
