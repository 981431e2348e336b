package com.peldavik.replication;

import com.peldavik.replication.database.DatabaseChange;

import java.util.concurrent.Executor;

/** Tells listeners about changes of a device's databases and replica actions about replica changes, on an executor. */
public class ReplicationNotifier {
    private final Executor executor;

    public ReplicationNotifier(Executor executor) {
        this.executor = executor;
    }

    public void notifyChange(ChangeListener listener, DatabaseChange change) {
        executor.execute(new ApplyTask(this, listener, change));
    }

    public void notifyReplica(ReplicaAction action, ReplicaInfo replica) {
        executor.execute(new NotifyTask(this, action, replica));
    }
}
