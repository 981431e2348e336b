/*
 * Maps device ids to ReplicationClient objects in two ConcurrentHashMaps: clients holds a
 * LocalReplicationClient per StorageDevice registered here, pendingClients caches clients built on
 * demand by ReplicationClientFactory for other ids. getClient looks in clients first, and
 * prioritizeRegistered orders targets by that map.
 */
package com.peldavik.data.ec;

import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.StorageDevice;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ReplicationClientRegistry {
    private final Function clientFactory = new ReplicationClientFactory(this);
    private final Map pendingClients;
    final StorageClientFactory serviceDirectory;
    private final Map clients;

    public ReplicationClientRegistry(StorageClientFactory serviceDirectory) {
        this.serviceDirectory = serviceDirectory;
        this.clients = new ConcurrentHashMap();
        this.pendingClients = new ConcurrentHashMap();
    }

    public void registerClient(StorageDevice device) {
        ReplicationClient previous = (ReplicationClient) this.clients.put(device.getDeviceId(), new LocalReplicationClient(device));
        // The assert runs only with assertions enabled; put has already replaced any earlier
        // client either way.
        assert previous == null : "Replication client was already registered for device id " + device.getDeviceId();
    }

    public void unregisterClient(ConfigHelper deviceId) {
        ReplicationClient removed = (ReplicationClient) this.clients.remove(deviceId);
        assert removed != null : "Replication client unknown for device id " + deviceId;
    }

    // Devices without a registered client get one created on demand.
    public ReplicationClient getClient(ConfigHelper deviceId) {
        ReplicationClient client = (ReplicationClient) this.clients.get(deviceId);
        if (client != null) {
            return client;
        }
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per absent key, so
        // concurrent callers share one client; an id registered later is served from clients while
        // its cached entry stays.
        return (ReplicationClient) this.pendingClients.computeIfAbsent(deviceId, this.clientFactory);
    }

    // Targets with a registered client come first.
    public Deque prioritizeRegistered(Collection targets) {
        Deque pt = new ArrayDeque(targets.size());
        Iterator it = targets.iterator();
        while (it.hasNext()) {
            ConfigHelper target = (ConfigHelper) it.next();
            if (this.clients.containsKey(target)) {
                // addFirst reverses registered targets: A, B, C with B and C registered give C, B,
                // A.
                pt.addFirst(target);
            } else {
                pt.addLast(target);
            }
        }
        return pt;
    }
}
