package com.peldavik.replication;

import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.replication.config.ReplicationConfig;
import com.peldavik.replication.database.DatabaseChange;
import com.peldavik.replication.subscription.SubscriptionManager;

import java.io.File;

/**
 * A device that holds replicated databases: its databases, the service that answers replication
 * requests for them, and the subscriptions of replicas that stream their changes.
 */
public class ReplicaDevice {
    private final ReplicationConfig config;
    private final DatabaseHandle databases;
    private final SubscriptionManager subscriptions;
    private final DBREPLICATIONServiceSkeleton replicationService;
    private final FleaseReceiver fleaseStage;
    private final ReplicationNotifier notifier;

    ReplicaDevice(ReplicationConfig config, DatabaseHandle databases, SubscriptionManager subscriptions,
            DBREPLICATIONServiceSkeleton replicationService, FleaseReceiver fleaseStage, ReplicationNotifier notifier) {
        this.config = config;
        this.databases = databases;
        this.subscriptions = subscriptions;
        this.replicationService = replicationService;
        this.fleaseStage = fleaseStage;
        this.notifier = notifier;
    }

    /**
     * Opens the device's databases. The listener, if any, is then told (on the device's executor)
     * that the databases are there.
     */
    public void initialize(ChangeListener listener) throws ErrorResponseException {
        databases.initialize();
        if (listener != null) {
            notifier.notifyChange(listener, databases);
        }
    }

    public void shutdown() {
        subscriptions.shutdown();
        databases.shutdown();
    }

    public ReplicationConfig getConfig() {
        return config;
    }

    public DatabaseHandle getDatabaseHandle() {
        return databases;
    }

    public DatabaseChange getDatabaseManager() {
        return databases;
    }

    public DatabaseChange getVolumes() {
        return databases;
    }

    /** The directory the device keeps its database logs and checkpoints under. */
    public File getStorage() {
        return new File(config.getLogPath()).getAbsoluteFile().getParentFile();
    }

    /** The device's databases, which publish changes through the subscription manager. */
    public DatabaseHandle getReplicationManager() {
        return databases;
    }

    public DBREPLICATIONServiceSkeleton getReplicationService() {
        return replicationService;
    }

    public FleaseReceiver getFleaseStage() {
        return fleaseStage;
    }

    /** The device's databases, for the status pages. */
    public DatabaseHandle getStatus() {
        return databases;
    }

    @Override
    public String toString() {
        return "ReplicaDevice(" + config.getName() + ")";
    }
}
