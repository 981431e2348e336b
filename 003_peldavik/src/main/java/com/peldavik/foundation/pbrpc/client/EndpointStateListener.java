/*
 * Maps each AvailabilityListener callback one-to-one onto markEndpointUnavailable and
 * onServiceRestart, so implementers write only those two; the arguments pass through unchanged.
 */
package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

/**
 * An {@link AvailabilityListener} under the names the RPC client uses for it.
 */
public interface EndpointStateListener extends AvailabilityListener {

    void markEndpointUnavailable(boolean available, InetSocketAddress endpoint);

    /**
     * nodeUid receives the service start timestamp, 0 when unknown.
     */
    void onServiceRestart(long nodeUid, InetSocketAddress endpoint);

    @Override
    default void onAvailabilityChanged(boolean available, InetSocketAddress address) {
        markEndpointUnavailable(available, address);
    }

    @Override
    default void onServiceStarted(long serviceStartTimestamp, InetSocketAddress address) {
        onServiceRestart(serviceStartTimestamp, address);
    }
}
