/*
 * Sends one prebuilt set-metadata request through the owner's extended client when given the
 * RpcControl. It is the sender for setFileMetadata, whose success then drives
 * SyncAttributesCallback or RestoreTimesCallback.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED$SetMetadataRequest;

import java.util.function.Consumer;

class SetMetadataRpcConsumer implements Consumer {
  final MRCEXTENDED$SetMetadataRequest request;
  final RemoteMrcFileSystem owner;

  SetMetadataRpcConsumer(RemoteMrcFileSystem owner, MRCEXTENDED$SetMetadataRequest request) {
    this.owner = owner;
    this.request = request;
  }

  public void sendRequest(RpcControl control) {
    this.owner.extendedClient.setMetadata(this.request, control);
  }

  @Override
  public void accept(Object o) {
    sendRequest((RpcControl) o);
  }
}
