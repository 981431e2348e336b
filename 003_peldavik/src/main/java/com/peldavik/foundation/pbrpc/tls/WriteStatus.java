package com.peldavik.foundation.pbrpc.tls;

/**
 * Outcome of flushing the bytes a connection still holds for the socket.
 */
public enum WriteStatus {
    /** Nothing is left to write. */
    COMPLETE,
    /** Bytes remain; wait until the socket is writable again. */
    INCOMPLETE,
    /** The peer closed the connection. */
    CONNECTION_CLOSED
}
