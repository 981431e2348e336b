/*
 * Read-only contract of a received JSON-RPC request: its method, parameters, retry behavior, id
 * and raw text.
 */
package com.peldavik.foundation.jsonrpc;

import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.util.Map;

public interface RpcRequestView {
  public String getMethod();
  public Map getParams();
  public RetryOptions$RetryBehavior getRetryBehavior();
  public String getId();
  public String getRawRequest();
}
