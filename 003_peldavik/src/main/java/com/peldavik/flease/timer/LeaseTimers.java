package com.peldavik.flease.timer;

import com.google.protobuf.ByteString;
import com.peldavik.flease.CellTable;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.FleaseTransport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The incarnations of the acceptors: this node's instance id and the last one seen of each remote
 * node. A remote node that answers with a new instance lost its acceptor state, which the cell
 * updater is told about.
 */
public class LeaseTimers {
    private final CellTable cells;
    private final CellUpdater updater;
    private final FleaseConfig config;
    private final FleaseTransport transport;
    private final long instanceId;
    private final Map<String, Long> remoteInstances = new ConcurrentHashMap<>();

    public LeaseTimers(CellTable cells, CellUpdater updater, FleaseConfig config, FleaseTransport transport,
            long instanceId) {
        this.cells = cells;
        this.updater = updater;
        this.config = config;
        this.transport = transport;
        this.instanceId = instanceId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    /** Records the instance a remote node answered a cell with. */
    public void observe(ByteString cellId, String remoteEntityId, long remoteInstanceId) {
        Long previous = remoteInstances.put(remoteEntityId, remoteInstanceId);
        if (previous != null && previous != remoteInstanceId) {
            updater.applyUpdate(cellId, remoteEntityId, remoteInstanceId);
        }
    }
}
