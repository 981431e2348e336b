package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

/**
 * A change in the state of a remote service, reported to a {@link ClientRegistry}.
 */
public class ServiceEvent {
    private final InetSocketAddress address;
    private final boolean available;

    public ServiceEvent(InetSocketAddress address, boolean available) {
        this.address = address;
        this.available = available;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return address + (available ? " available" : " unavailable");
    }
}
