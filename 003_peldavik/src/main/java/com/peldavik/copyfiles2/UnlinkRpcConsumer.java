/*
 * Sends one prebuilt unlink request through the owner's low-level client when given the
 * RpcControl. recodeFile uses it, and because no mapper is given, success reaches the caller as
 * null.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest;

import java.util.function.Consumer;

class UnlinkRpcConsumer implements Consumer {
  final MRCLOWLEVEL$UnlinkRequest request;
  final RemoteMrcFileSystem owner;

  UnlinkRpcConsumer(RemoteMrcFileSystem owner, MRCLOWLEVEL$UnlinkRequest request) {
    this.owner = owner;
    this.request = request;
  }

  public void sendRequest(RpcControl control) {
    this.owner.lowLevelClient.unlink(this.request, control);
  }

  @Override
  public void accept(Object o) {
    sendRequest((RpcControl) o);
  }
}
