package com.peldavik.registry.database;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replica state of the registry database and the hub of its listeners. Requests that need the
 * database are only served while this replica is primary; the checks throw otherwise. Listeners
 * are told in registration order when the primary state changes; one added while primary is told
 * at once.
 */
public class RegistryDatabase implements RegistryDatabase2, ReplicationState {
    /** Primary device id while no primary is known. */
    public static final long NO_PRIMARY = -1;

    private final TableDatabase database;
    private final List<DeviceId> localDevices;
    private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean primary;

    public RegistryDatabase(TableDatabase database, List<DeviceId> localDevices) {
        this.database = database;
        this.localDevices = new ArrayList<>(localDevices);
    }

    public void addListener(DatabaseListener listener) {
        listeners.add(listener);
        if (primary) {
            listener.onPrimaryChanged(true, getSequenceNumber());
            listener.onReplicaSetChanged(getReplicaSet(), true);
        }
    }

    public void removeListener(DatabaseListener listener) {
        listeners.remove(listener);
    }
    /** Makes this replica primary (or not) and tells every listener. */
    public void setPrimary(boolean isPrimary) {
        if (primary == isPrimary) {
            return;
        }
        primary = isPrimary;
        Logging.logMessage(Logging.LEVEL_INFO, this, "Registry database is %s", isPrimary ? "primary" : "not primary");
        DIRTYPES$DatabaseSequenceNumber sequenceNumber = getSequenceNumber();
        for (DatabaseListener listener : listeners) {
            listener.onPrimaryChanged(isPrimary, sequenceNumber);
        }
        for (DatabaseListener listener : listeners) {
            listener.onReplicaSetChanged(getReplicaSet(), isPrimary);
        }
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean hasPrimary() {
        return primary;
    }

    public DIRTYPES$DatabaseSequenceNumber getSequenceNumber() {
        LogSequenceNumber lsn = database.getLastLsn();
        return DIRTYPES$DatabaseSequenceNumber.newBuilder()
                .setEpochNo(lsn.getEpochNo()).setSequenceNo(lsn.getSequenceNo()).build();
    }

    @Override
    public ReplicaSet getReplicaSet() {
        return new ReplicaSet(localDevices, 1);
    }

    public Collection<DeviceId> getLocalDevices() {
        return new ArrayList<>(localDevices);
    }

    /** The replicas other than the local ones. */
    public Collection<DeviceId> getPeers() {
        List<DeviceId> peers = new ArrayList<>(getLocalDevices());
        peers.removeAll(localDevices);
        return peers;
    }

    public long getPrimaryDeviceId() {
        return primary && !localDevices.isEmpty() ? localDevices.get(0).getDeviceId() : NO_PRIMARY;
    }

    /** Throws unless this replica is primary, so requests reach the database only then. */
    public void checkReady() throws ErrorResponseException {
        if (!primary) {
            throw new ErrorResponseException(RPC$ErrorType.REDIRECT,
                    "This registry replica is not primary");
        }
    }
}
