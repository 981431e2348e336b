package com.peldavik.registry.database.dao;

import com.peldavik.proto.FEDERATION$RemoteClusterConfiguration;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.Collections;
import java.util.List;

/**
 * The clusters of the federation, this one included, keyed by cluster UUID, with the registry
 * addresses of each.
 */
public class EndpointStore {
    private final Table table;

    public EndpointStore(Table table) {
        this.table = table;
    }

    @SuppressWarnings("unchecked")
    public List<FEDERATION$RemoteClusterConfiguration> getClusters() {
        return table.getAll();
    }

    /**
     * Stores a cluster. The local cluster's entry is always written; an entry learned from another
     * cluster does not replace a stored one that is newer.
     */
    public void putCluster(FEDERATION$RemoteClusterConfiguration cluster, boolean isLocal) {
        try (DatabaseTransaction txn = table.beginTransaction()) {
            FEDERATION$RemoteClusterConfiguration stored =
                    (FEDERATION$RemoteClusterConfiguration) table.get(cluster.getUuid(), txn);
            if (!isLocal && stored != null
                    && stored.getLastModifiedTimestampMillis() > cluster.getLastModifiedTimestampMillis()) {
                return;
            }
            if (!cluster.equals(stored)) {
                table.put(cluster.getUuid(), cluster, txn);
                txn.commit();
            }
        }
    }

    public void removeCluster(String clusterUuid) {
        table.delete(clusterUuid);
    }

    /** The registry addresses of a cluster, none for an unknown one. */
    public List<String> getRegistries(String clusterUuid) {
        FEDERATION$RemoteClusterConfiguration cluster =
                (FEDERATION$RemoteClusterConfiguration) table.get(clusterUuid);
        return cluster == null ? Collections.emptyList() : cluster.getRegistryList();
    }

}
