/*
 * Requests enter through send. start and shutdown default to doing nothing, and getClients to an
 * empty array.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.concurrent.PeriodicScheduler;

public interface RpcEndpoint {
    public default void start() {
    }

    public default void shutdown() {
    }

    public void send(final RpcClientRequest request);

    public PeriodicScheduler getWorker();

    public default RpcClient[] getClients() {
        return new RpcClient[0];
    }
}
