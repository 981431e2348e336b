package com.peldavik.registry;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.db.replication.ReplicaSet;

import java.util.List;

/**
 * Compares a new replica set with the registries the host configuration names and, on the
 * primary, hands the replicas' endpoints to the name service.
 */
class ReplicaSetCheck implements Runnable {
    final ReplicaSetMonitor owner;
    final ReplicaSet replicas;
    final boolean isPrimary;

    ReplicaSetCheck(ReplicaSetMonitor owner, ReplicaSet replicas, boolean isPrimary) {
        this.owner = owner;
        this.replicas = replicas;
        this.isPrimary = isPrimary;
    }

    @Override
    public void run() {
        try {
            List actual = ReplicaSetMonitor.resolveReplicaEndpoints(replicas, owner.endpointResolver);
            List configured = ReplicaSetMonitor.parseReplicaSetAddresses(owner.configuredRegistries, owner.configuredIp);
            boolean matches = owner.allReplicasMatch(configured, actual);
            ReplicaSetMonitor.replicaSetMismatchMetric.set(matches ? 0 : 1);
            if (!matches) {
                Logging.logMessage(Logging.LEVEL_WARN, owner, "The registry replica set %s differs from the configured registries %s",
                        actual, configured);
            }
            if (isPrimary) {
                // The discovery name is the registry name the hosts are configured with.
                String discoveryName = owner.configuredRegistries.length == 1 ? owner.configuredRegistries[0] : "";
                owner.updateQnsEndpoints(discoveryName, actual);
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, owner, "Could not check the registry replica set %s: %s", replicas, e);
        }
    }
}
