package com.peldavik.foundation.pbrpc.client;

/**
 * A response listener under the name its implementations use; it may be set as a control's
 * listener or callback.
 */
public interface RpcResponseCallback extends RpcResponseListener, RpcCallback {
}
