package com.peldavik.foundation.pbrpc.client;

/**
 * Typed response callback kept with an RpcControl (see RpcControl.setCallback).
 */
public interface RpcCallback<T> {
    void onResponse(RpcControl<T> control);
}
