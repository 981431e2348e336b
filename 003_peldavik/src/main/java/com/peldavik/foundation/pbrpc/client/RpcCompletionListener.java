package com.peldavik.foundation.pbrpc.client;

/**
 * A {@link RpcResponseListener} whose method is named onComplete.
 */
public interface RpcCompletionListener extends RpcResponseListener {

    void onComplete(RpcControl control);

    @Override
    default void onResponse(RpcControl control) {
        onComplete(control);
    }
}
