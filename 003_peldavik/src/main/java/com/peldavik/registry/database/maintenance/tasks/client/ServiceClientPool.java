package com.peldavik.registry.database.maintenance.tasks.client;

import com.peldavik.rpc.ChannelFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One maintenance client per service, made on first use. */
public class ServiceClientPool {
    private final ServiceClient root;
    private final Map<String, ServiceClient> clients = new ConcurrentHashMap<>();

    public ServiceClientPool(ChannelFactory channelFactory) {
        this(new ServiceClient(channelFactory));
    }

    public ServiceClientPool(ServiceClient root) {
        this.root = root;
    }

    /** The client of the maintenance service of the given service. */
    public ServiceClient getClient(String serviceUuid) {
        return clients.computeIfAbsent(serviceUuid, root::forService);
    }
}
