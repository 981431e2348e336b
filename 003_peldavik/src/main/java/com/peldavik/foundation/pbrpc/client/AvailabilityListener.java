package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

/**
 * Told by an {@link AvailabilityMonitor} about the state of the services it watches.
 */
public interface AvailabilityListener {

    /** Called with true on every answer of the service, with false once it stopped answering. */
    void onAvailabilityChanged(boolean available, InetSocketAddress address);

    /** The start time of the service instance that answered (0 if unknown). */
    void onServiceStarted(long serviceStartTimestamp, InetSocketAddress address);
}
