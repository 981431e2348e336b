package com.peldavik.foundation.pbrpc.client;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Tells RPC clients which remote addresses are reachable. A client registers itself, asks once
 * per new connection and reports connections it dropped.
 */
public interface ClientRegistry {

    boolean isReachable(InetSocketAddress remote);

    void registerDestination(InetSocketAddress destination);

    void onEvent(ServiceEvent event);

    /** State per destination, for status pages; may be null. */
    Map getProperties();

    /** Asked when a client opens a connection to the address. */
    default boolean isAvailable(InetSocketAddress remote) {
        registerDestination(remote);
        return isReachable(remote);
    }

    /** The client wants to hear of availability changes. */
    default void register(RpcClient client) {
    }

    /** A client closed its connection to the address. */
    default void onConnectionReset(InetSocketAddress remote) {
    }

    /** getProperties() as a table for status pages. */
    default Multimap<String, String> getClients() {
        Multimap<String, String> result = TreeMultimap.create();
        Map<?, ?> properties = getProperties();
        if (properties != null) {
            for (Map.Entry<?, ?> e : properties.entrySet()) {
                result.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return result;
    }
}
