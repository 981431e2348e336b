package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Watches remote services (by UDP pings) and tells its listeners when they stop or start
 * answering. Serves as the {@link ClientRegistry} of RPC clients: each connection monitors its
 * address while it exists.
 */
public interface AvailabilityMonitor extends ClientRegistry {

    /** Reference counted; returns the current view, true == available. */
    boolean startMonitoring(InetSocketAddress service);

    void stopMonitoring(InetSocketAddress service);

    void addListener(AvailabilityListener listener);

    void shutdown();

    /** State of every monitored service, "true" or "false" by description. */
    Map<String, String> getServiceStates();

    @Override
    default void registerDestination(InetSocketAddress destination) {
        startMonitoring(destination);
    }

    @Override
    default boolean isAvailable(InetSocketAddress remote) {
        return startMonitoring(remote);
    }

    @Override
    default void onEvent(ServiceEvent event) {
    }

    @Override
    default Map getProperties() {
        return getServiceStates();
    }

    @Override
    default void register(RpcClient client) {
        addListener(client);
    }

    @Override
    default void onConnectionReset(InetSocketAddress remote) {
        stopMonitoring(remote);
    }
}
