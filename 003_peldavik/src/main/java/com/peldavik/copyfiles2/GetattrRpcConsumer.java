/*
 * Sends one prebuilt getattr request through the owner's high-level client when given the
 * RpcControl. The control already holds the listener, so the reply goes to the RpcResponseHandler
 * built in sendRpc.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCHIGHLEVEL$getattrRequest;

import java.util.function.Consumer;

class GetattrRpcConsumer implements Consumer {
  final MRCHIGHLEVEL$getattrRequest request;
  final RemoteMrcFileSystem owner;

  GetattrRpcConsumer(RemoteMrcFileSystem owner, MRCHIGHLEVEL$getattrRequest request) {
    this.owner = owner;
    this.request = request;
  }

  public void sendRequest(RpcControl control) {
    this.owner.highLevelClient.getattr(this.request, control);
  }

  @Override
  public void accept(Object o) {
    sendRequest((RpcControl) o);
  }
}
