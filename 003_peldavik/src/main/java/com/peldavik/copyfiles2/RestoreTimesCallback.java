/*
 * Second step of commitTmpFile, run after the target file's metadata has been set. On success it
 * sends an extended request on the forwarding client with the target's parent and name,
 * newParentId, the source name, zero times and the flag computed in commitTmpFile.
 * RestoreTimesResultCallback then reports to the caller, and a metadata failure ends the chain
 * with that error response.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class RestoreTimesCallback extends ResultHandler {
  final TargetFileInfo target;
  final long newParentId;
  final SourceFileInfo node;
  final boolean pullFromExternal;
  /**
   * Holds the tombstone-expiry result computed in commitTmpFile.
   */
  final boolean timesMatch;
  final ResultHandler callback;
  final RemoteMrcFileSystem owner;

  RestoreTimesCallback(RemoteMrcFileSystem owner, TargetFileInfo target, long newParentId, SourceFileInfo node, boolean pullFromExternal, boolean timesMatch, ResultHandler callback) {
    this.owner = owner;
    this.target = target;
    this.newParentId = newParentId;
    this.node = node;
    this.pullFromExternal = pullFromExternal;
    this.timesMatch = timesMatch;
    this.callback = callback;
  }

  public void onSuccess(Void result) {
    this.owner.fileClient.sendExtendedRequest(this.owner.volumeUuid, 
            this.target.getParentId(), this.target.getName(), 
            this.newParentId, this.node.getName(), this.pullFromExternal, 
            0L, 0L, true, this.timesMatch, new RestoreTimesResultCallback(this));
  }

  public void onError(RPC$RPCHeader$ErrorResponse response) {
    this.callback.fail(response);
  }

  @Override
  public void handleSuccess(Object result) {
    onSuccess((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onError((RPC$RPCHeader$ErrorResponse) error);
  }
}
