package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.GLOBALCONFIGURATION$ClusterMetadata;
import com.peldavik.proto.GLOBALCONFIGURATION$ClusterMetadata$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION$TermsAndConditionsMetadata;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;

import java.util.UUID;

/**
 * The cluster's own metadata, one record: its UUID and install time, both set on first use, and
 * the accepted terms and conditions.
 */
public class ClusterConfig {
    static final String KEY = "cluster";

    private final Table table;

    public ClusterConfig(Table table) {
        this.table = table;
    }

    /** The stored metadata, created with a new cluster UUID and install time if there is none. */
    private GLOBALCONFIGURATION$ClusterMetadata load() {
        GLOBALCONFIGURATION$ClusterMetadata metadata = (GLOBALCONFIGURATION$ClusterMetadata) table.get(KEY);
        if (metadata != null && metadata.hasClusterUuid() && metadata.hasInstallTimeMs()) {
            return metadata;
        }
        try (DatabaseTransaction txn = table.beginTransaction()) {
            metadata = (GLOBALCONFIGURATION$ClusterMetadata) table.get(KEY, txn);
            GLOBALCONFIGURATION$ClusterMetadata$Builder builder = metadata == null
                    ? GLOBALCONFIGURATION$ClusterMetadata.newBuilder() : metadata.toBuilder();
            if (!builder.hasClusterUuid()) {
                builder.setClusterUuid(UUID.randomUUID().toString());
            }
            if (!builder.hasInstallTimeMs()) {
                builder.setInstallTimeMs(TimeSync.getMillis());
            }
            metadata = builder.build();
            table.put(KEY, metadata, txn);
            txn.commit();
            return metadata;
        }
    }

    public String getClusterUuid() {
        return load().getClusterUuid();
    }

    /** Milliseconds since the epoch at which the cluster was set up. */
    public long getInstallTime() throws ErrorResponseException {
        table.checkAvailable();
        return load().getInstallTimeMs();
    }

    public void setTermsAndConditions(GLOBALCONFIGURATION$TermsAndConditionsMetadata termsAndConditions) {
        load();
        try (DatabaseTransaction txn = table.beginTransaction()) {
            GLOBALCONFIGURATION$ClusterMetadata metadata = (GLOBALCONFIGURATION$ClusterMetadata) table.get(KEY, txn);
            table.put(KEY, metadata.toBuilder().setTermsAndConditions(termsAndConditions).build(), txn);
            txn.commit();
        }
    }
}
