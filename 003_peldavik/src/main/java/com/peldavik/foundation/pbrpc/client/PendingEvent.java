package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC$ErrorType;

/**
 * A work item posted by other threads for the client's loop thread, which alone touches channels.
 * errorType and message are set only for RESET and are null otherwise.
 */
class PendingEvent {
    
    final EventType type;
    final Connection connection;
    final RPC$ErrorType errorType;
    final String message;
    
    /**
     * Use this to add a CONNECT event to the queue.
     */
    static PendingEvent connectEvent(Connection connection) {
        return new PendingEvent(EventType.CONNECT, connection, null, null);
    }
    
    /**
     * Use this to add a RESET event to the queue.
     */
    static PendingEvent resetEvent(Connection connection,
            RPC$ErrorType errorType, String message) {
        return new PendingEvent(EventType.RESET, connection, errorType, message);
    }
    
    /**
     * Use this to add a WRITE event to the queue.
     */
    static PendingEvent writeEvent(Connection connection) {
        return new PendingEvent(EventType.WRITE, connection, null, null);
    }

    private PendingEvent(EventType type, Connection connection,
            RPC$ErrorType errorType, String message) {
        this.type = type;
        this.connection = connection;
        this.errorType = errorType;
        this.message = message;
    }
}
