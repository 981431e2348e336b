package com.peldavik.replication;

import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicationTransport;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.replication.config.ReplicationConfig;
import com.peldavik.replication.subscription.SubscriptionManager;

import java.util.concurrent.Executors;

/** Builds replica devices. */
public final class ReplicaDeviceFactory {
    private ReplicaDeviceFactory() {
    }

    /**
     * @param requestFactory names the replicas of the device's databases; null: named after the config
     * @param deviceId       the device, or null for a device whose databases are only opened to
     *                       be copied (device id 0)
     * @param executor       runs notifications and subscription tasks; null: a thread of its own
     * @param transport      sends log batches to backup replicas; null: databases are not replicated
     * @param fleaseStage    takes the device's lease messages; null: they are dropped
     */
    public static ReplicaDevice create(ReplicationConfig config, ReplicaRequestFactory requestFactory,
            DeviceId deviceId, TaskExecutor executor, ReplicationTransport transport, FleaseReceiver fleaseStage) {
        DeviceId id = deviceId != null ? deviceId : requestFactory.createRequest("0");
        TaskExecutor tasks = executor != null ? executor
                : new TaskExecutor(Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, config.getName() + "-repl");
                    t.setDaemon(true);
                    return t;
                }));
        DatabaseHandle databases = new DatabaseHandle(config, id.getDeviceId(),
                requestFactory != null ? requestFactory : new ReplicaRequestFactory(config.getName()), transport);
        SubscriptionManager subscriptions = new SubscriptionManager(id, tasks, databases);
        databases.setSubscriptionManager(subscriptions);
        FleaseReceiver flease = fleaseStage != null ? fleaseStage
                : message -> Logging.logMessage(Logging.LEVEL_DEBUG, ReplicaDeviceFactory.class,
                        "(d:%s) No lease protocol on this device, dropping lease message", id);
        return new ReplicaDevice(config, databases, subscriptions,
                new DeviceReplicationService(id, databases, subscriptions), flease, new ReplicationNotifier(tasks));
    }
}
