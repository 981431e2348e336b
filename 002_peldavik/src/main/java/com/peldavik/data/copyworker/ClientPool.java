package com.peldavik.data.copyworker;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps clients around that are in use or might be used again "soon". A cleanup task needs to
 * schedule periodic calls of {@code removeIdleClients}.
 */
public class ClientPool implements ClientProvider {
    /** If a jni client is idle for this long, we delete it */
    private final static TimeConstant CLIENT_TIMEOUT =
            new TimeConstant("copyworker.clientTimeout", 10, TimeUnit.MINUTES);

    /**
     * Cleanup runs every 13 seconds. An unreferenced client is therefore dropped between 10
     * minutes and about 10 minutes 13 seconds after its last access.
     */
    private final static TimeConstant CLEANUP_PERIOD =
            new TimeConstant("copyworker.poolCleanupPeriod", 13, TimeUnit.SECONDS);

    private final ClientFactory clientFactory;
    /**
     * Keyed by registry list only. Locations naming the same registries share one client, built
     * with the certificates of whichever location created it first.
     */
    private ConcurrentHashMap<List<String>, ClientEntry> clients;

    public ClientPool(ScheduledExecutorService scheduler, ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
        this.clients = new ConcurrentHashMap<>();
        scheduler.scheduleWithFixedDelay(new PoolCleanupTask(this, this),
                CLEANUP_PERIOD.getInS(), CLEANUP_PERIOD.getInS(), TimeUnit.SECONDS);
    }

    /**
     * Callers must ensure they take a reference and put it -- or one of its deriving objects -- back
     */
    public ReferencedClient getClient(COPYWORKER$CopyLocation location) {
        if (location.hasLocationPeldavik()) {
            return getOrCreateClient(location);
        }
        return null;
    }

    @Override
    public ReferencedClient openClient(COPYWORKER$CopyLocation location) {
        return getClient(location);
    }

    private ReferencedClient getOrCreateClient(COPYWORKER$CopyLocation location) {
        COPYWORKER$CopyLocationPeldavik locationPeldavik = location.getLocationPeldavik();
        List<String> registries = locationPeldavik.getRegistryList();
        // The entry is created without its lock; the client itself is built later under the entry
        // lock.
        ClientEntry clientEntry = clients.computeIfAbsent(
                registries, regs -> new ClientEntry(this));
        assert clientEntry != null;
        ReferencedClient client = null;
        clientEntry.acquire();
        try {
            // no point in opening the same client in parallel.
            if (clientEntry.client == null) {
                // We can get here after the cleanup removed the client while we waited for
                // the entry's lock. If the entry were removed, it won't be in the clients map
                // anymore. Then we have to repeat the question for the client.
                if (!clients.contains(clientEntry)) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "client already cleaned up, trying again recursively");
                    return getOrCreateClient(location);
                }

                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Initializing remote client with registries " +
                        registries);
                clientEntry.rpcClient = clientFactory.createClient(registries.toArray(new
                        String[0]), locationPeldavik);
                clientEntry.client = new com.peldavik.client.ReferenceCountedClient(
                        clientEntry.rpcClient);
            }
            // The reference is taken under the entry lock, so cleanup, which holds the same lock,
            // never sees a zero count for a client just handed out.
            clientEntry.client.takeReference();
            client = clientEntry.client;
        } finally {
            clientEntry.release();
        }
        return client;
    }

    /**
     * Size is unsynchronized, debugging only.
     */
    public long size() {
        return clients.size();
    }

    /**
     * Removes and returns all clients that have been idle for some time and will be removed from
     * the list.
     */
    public List<ReferencedClient> removeIdleClients() {
        // Clients are only detached here; closeRemovedClients closes them later, outside the entry
        // locks.
        var result = new ArrayList<ReferencedClient>();
        var iterator = clients.entrySet().iterator();
        while (iterator.hasNext()) {
            var clientEntry = iterator.next().getValue();
            clientEntry.acquire();
            try {
                var client = clientEntry.client;
                if (client != null) {
                    long idleTime = Clock.currentTimeMs() - client.getLastAccessTime();
                    if (client.getReferenceCount() == 0 && idleTime > CLIENT_TIMEOUT.getInMs()) {
                        result.add(client);
                        clientEntry.client = null;
                        // other threads might have a reference to clientEntry... the next time this
                        // entry is used, a new one with a fresh ClientEntry will be created.
                        iterator.remove();
                    }
                } else {
                    // Entries without a client are dropped too, so the map keeps no empty entries.
                    iterator.remove();
                }
            } finally {
                clientEntry.release();
            }
        }
        return result;
    }

    /**
     * Closes all clients that were removed using {@code removeIdleClients}.
     */
    public void closeRemovedClients(List<ReferencedClient> removedClients) {
        for (var client : removedClients) {
            if (!client.tryShutdown()) {
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "jni client was not able to shut down, even though no reference should exist");
            }
        }
    }

    /**
     * Only unreferenced clients are shut down. Clients still in use, and all map entries, stay.
     */
    public void shutdown() {
        for (var clientEntry : clients.values()) {
            clientEntry.acquire();
            try {
                var client = clientEntry.client;
                if (client != null && client.getReferenceCount() == 0) {
                    client.tryShutdown();
                    clientEntry.client = null;
                }
            } finally {
                clientEntry.release();
            }
        }
    }
}
