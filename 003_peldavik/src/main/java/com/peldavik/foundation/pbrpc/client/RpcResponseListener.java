package com.peldavik.foundation.pbrpc.client;

/**
 * Called once the response (or error) of an RPC is there; get() on the control then returns or
 * throws without waiting.
 */
public interface RpcResponseListener {
    void onResponse(RpcControl control);
}
