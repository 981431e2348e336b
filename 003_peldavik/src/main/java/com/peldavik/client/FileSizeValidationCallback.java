/*
 * Adapts a ResultHandler to the file size validation reply. handleResult casts its argument to a
 * ValidateFileSizeResponse and hands only the file size to the wrapped callback's succeed, while
 * accept casts to an ErrorResponse and hands it to fail. An argument of the wrong type ends in a
 * ClassCastException.
 */
package com.peldavik.client;

import com.peldavik.proto.JNI;
import com.peldavik.proto.JNI$ValidateFileSizeResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FileSizeValidationCallback extends com.peldavik.foundation.concurrent.ResultHandler {
  final com.peldavik.foundation.concurrent.ResultHandler callback;
  final ForwardingClient owner;

  FileSizeValidationCallback(
      ForwardingClient owner, com.peldavik.foundation.concurrent.ResultHandler callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public void onFileSizeValidated(JNI$ValidateFileSizeResponse response) {
    callback.succeed(response.getFileSize());
  }

  public void onErrorResponse(RPC$RPCHeader$ErrorResponse response) {
    callback.fail(response);
  }

  @Override
  public void handleResult(Object context) {
    onFileSizeValidated((JNI$ValidateFileSizeResponse) context);
  }

  @Override
  public void accept(Object object) {
    onErrorResponse((RPC$RPCHeader$ErrorResponse) object);
  }
}
