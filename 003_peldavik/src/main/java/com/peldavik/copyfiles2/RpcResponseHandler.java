/*
 * Receives the replies to requests sent through RemoteMrcFileSystem.sendRpc and completes the
 * caller's handler. The reply message goes through the mapper when one was given; otherwise the
 * handler succeeds with null. An IOException is turned into an error response and fails the
 * handler.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.Message;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.function.Function;

class RpcResponseHandler implements RpcListener {
  final ResultHandler callback;
  final Function mapper;
  final RemoteMrcFileSystem owner;

  RpcResponseHandler(RemoteMrcFileSystem owner, ResultHandler callback, Function mapper) {
    this.owner = owner;
    this.callback = callback;
    this.mapper = mapper;
  }

  @Override
  public void onResponse(RpcControl control) {
    try {
      if (false) {
        throw (IOException) null;
      }
      Message userResponse = (Message) control.get();
      this.callback.succeed(this.mapper != null ? this.mapper.apply(userResponse) : null);
    } catch (IOException error) {
      this.callback.fail(RpcChecks.toErrorResponse(error));
    }
  }
}
