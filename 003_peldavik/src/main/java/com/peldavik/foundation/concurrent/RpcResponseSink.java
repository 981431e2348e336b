/*
 * Callback contract for finishing an RPC: check whether it is done, complete it, or fail it with
 * an error response.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public interface RpcResponseSink {
    public boolean isDone();
    public void complete();
    public void fail(RPC$RPCHeader$ErrorResponse errorResponse);
}
