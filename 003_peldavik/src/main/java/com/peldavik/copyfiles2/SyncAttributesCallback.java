/*
 * Second step of deleteTmpFile, run once the target's metadata has been set. On success it
 * recomputes the tombstone flag from the source atime and ctime, then sends an extended request on
 * the forwarding client with the target's parent and name, the source's parent and name, and those
 * times. SyncAttributesResultCallback reports the outcome, while a metadata failure fails the
 * caller with the error response.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SyncAttributesCallback extends ResultHandler {
  final SourceFileInfo node;
  final TargetFileInfo target;
  final ResultHandler callback;
  final RemoteMrcFileSystem owner;

  SyncAttributesCallback(RemoteMrcFileSystem owner, SourceFileInfo node, TargetFileInfo target, ResultHandler callback) {
    this.owner = owner;
    this.node = node;
    this.target = target;
    this.callback = callback;
  }

  public void onSuccess(Void result) {
    boolean restoreTombstoneExpiry = FileMetadataRecord.isWithinTombstoneExpiry(this.node.getStat().getAtimeS(), this.node.getStat().getCtimeS());
    this.owner.fileClient.sendExtendedRequest(this.owner.volumeUuid, this.target.getParentId(), this.target.getName(), this.node.getParentId(), this.node.getName(), false, this.node.getStat().getAtimeS(), this.node.getStat().getCtimeS(), true, restoreTombstoneExpiry, new SyncAttributesResultCallback(this));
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
