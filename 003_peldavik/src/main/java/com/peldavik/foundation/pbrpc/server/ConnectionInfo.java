package com.peldavik.foundation.pbrpc.server;

import com.peldavik.foundation.pbrpc.tls.SessionInfo;

/**
 * State of one server connection, for status pages.
 */
public class ConnectionInfo {
    public String endpoint;
    /** RPC target of the last request. */
    public String rpcTarget;
    public long totalRequests;
    public int pendingRequests;
    public int pendingResponses;
    /** Bytes held by buffers of the connection. */
    public long memoryUsage;
    public long bytesReceived;
    public long bytesSent;
    public boolean closed;
    public int interestOps;
    public long timesBlocked;
    public long blockedMillis;
    public long keepAlivesSent;
    public SessionInfo security;
}
