package com.peldavik.foundation.pbrpc.client;

/**
 * What the loop thread of an RpcClient must do for a connection (see PendingEvent).
 */
enum EventType {
    /** Register the freshly opened channel with the selector. */
    CONNECT,
    /** Write the queued requests. */
    WRITE,
    /** Close the connection and fail its requests. */
    RESET
}
