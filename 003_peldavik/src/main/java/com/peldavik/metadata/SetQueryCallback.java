/*
 * Adapts the backend's set-query callback to the request's result handler: a result is wrapped in
 * a SetQueryResponse, and an error is forwarded unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Transforms the result of type {@link SetQueryResult} to a {@link SetQueryResponse}. */
class SetQueryCallback extends ResultHandler<SetQueryResult, RPC$RPCHeader$ErrorResponse> {
  final SetQueryHandler query;
  final ResultHandler callback;

  SetQueryCallback(SetQueryHandler query, ResultHandler cb) {
    this.query = query;
    this.callback = cb;
  }

  /**
   * Each result leads to exactly one succeed call on the wrapped handler.
   */
  public void sendResult(SetQueryResult result) {
    callback.succeed(new SetQueryResponse(result));
  }

  @Override
  public void sendError(RPC$RPCHeader$ErrorResponse error) {
    callback.fail(error);
  }

}
