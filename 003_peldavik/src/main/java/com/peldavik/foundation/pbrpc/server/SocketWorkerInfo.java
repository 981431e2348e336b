package com.peldavik.foundation.pbrpc.server;

import java.util.ArrayList;
import java.util.List;

/**
 * State of a server's socket worker, for status pages.
 */
public class SocketWorkerInfo {
    public int activeConnections;
    public long memoryUsage;
    public long memoryShareLimit;
    /** One line per connection whose reading admission control paused. */
    public List<String> blockedConnections = new ArrayList<>();
}
