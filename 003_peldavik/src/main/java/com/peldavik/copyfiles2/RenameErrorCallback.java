/*
 * Adapts rename results for the caller. Success is passed on with succeed, and an IOException is
 * wrapped in ErrorResponseException so the caller's handleError receives its error response rather
 * than the raw exception.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.io.IOException;

class RenameErrorCallback extends ResultHandler {
  final ResultHandler callback;
  final RemoteMrcFileSystem owner;

  RenameErrorCallback(RemoteMrcFileSystem owner, ResultHandler callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public void onError(IOException error) {
    this.callback.handleError(new ErrorResponseException(error).getErrorResponse());
  }

  public void onSuccess(Void result) {
    this.callback.succeed(result);
  }

  @Override
  public void handleSuccess(Object result) {
    onSuccess((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onError((IOException) error);
  }
}
