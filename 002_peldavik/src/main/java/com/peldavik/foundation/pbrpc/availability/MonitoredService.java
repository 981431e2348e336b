package com.peldavik.foundation.pbrpc.availability;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.Clock;

import java.net.InetSocketAddress;

/**
 * Token and address are fixed for the life of an entry; the volatile fields are also read outside
 * the monitor thread.
 */
class MonitoredService {
    public final ByteString token;
    public final InetSocketAddress address;

    /** Indicates the current view of the service availability. */
    public volatile boolean available;

    /** Number of monitoring requests for this service; guarded by the monitored services lock. */
    public int refCount;

    /** Time of the last ping response received from the service. */
    public volatile long lastPingTime;

    /**
     * The start time of the current service instance as reported in ping responses; 0 if unknown.
     */
    public volatile long serviceStartTimestamp;

    public MonitoredService(ByteString token, InetSocketAddress address) {
        this.token = token;
        this.address = address;
        this.available = true;
        // Counting from creation gives a new service one full timeout to answer.
        this.lastPingTime = Clock.currentTimeMillis();
        this.refCount = 0;
        this.serviceStartTimestamp = 0;
    }
}
