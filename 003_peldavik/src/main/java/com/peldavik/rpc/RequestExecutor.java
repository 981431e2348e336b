package com.peldavik.rpc;

import com.google.protobuf.Message;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;

/**
 * Runs a request on its handler, repeating it where the executor's rules say so.
 */
public interface RequestExecutor {
  void executeWithRetry(RpcServiceHandler handler, int procId, RpcCall call, Message request,
      ReusableBuffer payload) throws IOException, InterruptedException;
}
