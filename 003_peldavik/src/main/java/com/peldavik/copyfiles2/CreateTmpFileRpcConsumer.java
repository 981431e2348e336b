/*
 * Sends one prebuilt create-tmp-file request through the owner's extended client when handed the
 * RpcControl. sendRpc creates that control and sets its listener before calling accept.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileRequest;

import java.util.function.Consumer;

class CreateTmpFileRpcConsumer implements Consumer {
  final MRCEXTENDED$CreateTmpFileRequest request;
  final RemoteMrcFileSystem owner;

  CreateTmpFileRpcConsumer(RemoteMrcFileSystem owner, MRCEXTENDED$CreateTmpFileRequest request) {
    this.owner = owner;
    this.request = request;
  }

  public void sendRequest(RpcControl control) {
    this.owner.extendedClient.createTmpFile(this.request, control);
  }

  @Override
  public void accept(Object o) {
    sendRequest((RpcControl) o);
  }
}
