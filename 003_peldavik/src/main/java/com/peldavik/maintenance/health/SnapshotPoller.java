package com.peldavik.maintenance.health;

import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.d.model.VolumeSnapshotStore;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.healthmanager.VolumeClientCache;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;
import com.peldavik.registry.database.RegistryDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The registry's view of the volume snapshots, which live in the metadata services: the primary
 * registry lists the snapshots of the volumes periodically (all volumes once after becoming
 * primary, then those with snapshots or a snapshot configuration, and those a snapshot was just
 * taken of) and answers from what it listed last.
 */
public class SnapshotPoller implements VolumeSnapshotStore, Runnable {
    static final TimeConstant pollInterval =
            new TimeConstant("registry.snapshotPoller.interval", 10, TimeUnit.MINUTES);

    private final RegistryDatabase database;
    private final VolumeClientCache clients;
    private final Map<String, List<MRCMANAGEMENT$VolumeSnapshot>> snapshots = new ConcurrentHashMap<>();
    private final Map<String, VOLUMECONFIGURATION$VolumeSnapshotConfiguration> configurations = new ConcurrentHashMap<>();
    private final Set<String> changed = ConcurrentHashMap.newKeySet();
    private volatile boolean sweptAll;

    public SnapshotPoller(RegistryDatabase database, ScheduledExecutorService executor, VolumeClientCache clients) {
        this.database = database;
        this.clients = clients;
        try {
            executor.scheduleWithFixedDelay(this, pollInterval.getInMs(), pollInterval.getInMs(),
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The executor has been shut down: the registry is stopping.
        }
    }

    @Override
    public Collection listSnapshots(String volumeUuid) {
        List<MRCMANAGEMENT$VolumeSnapshot> list = snapshots.get(volumeUuid);
        return list == null ? Collections.emptyList() : list;
    }

    @Override
    public void setSnapshotConfiguration(String volumeUuid, VOLUMECONFIGURATION$VolumeSnapshotConfiguration config) {
        if (config.equals(DEFAULT_CONFIGURATION)) {
            // The volume was removed or its snapshots switched off.
            configurations.remove(volumeUuid);
            snapshots.remove(volumeUuid);
        } else {
            configurations.put(volumeUuid, config);
        }
    }

    @Override
    public void onSnapshotCreated(String volumeUuid, VOLUMECONFIGURATION$VolumeSnapshotConfiguration settings) {
        changed.add(volumeUuid);
    }

    @Override
    public void run() {
        if (!database.isPrimary()) {
            // A new primary term starts with a full sweep.
            sweptAll = false;
            return;
        }
        for (String volumeUuid : volumesToPoll()) {
            poll(volumeUuid);
        }
        sweptAll = true;
    }

    Set<String> volumesToPoll() {
        Set<String> volumes = new HashSet<>();
        if (!sweptAll) {
            for (Volume volume : SystemStateProvider.getState().getVolumes()) {
                if (!volume.isDeleted()) {
                    volumes.add(volume.getUuid());
                }
            }
        } else {
            volumes.addAll(configurations.keySet());
            for (Map.Entry<String, List<MRCMANAGEMENT$VolumeSnapshot>> e : snapshots.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    volumes.add(e.getKey());
                }
            }
        }
        for (String volumeUuid : new ArrayList<>(changed)) {
            changed.remove(volumeUuid);
            volumes.add(volumeUuid);
        }
        return volumes;
    }

    @SuppressWarnings("unchecked")
    private void poll(String volumeUuid) {
        try {
            snapshots.put(volumeUuid, Collections.unmodifiableList(
                    new ArrayList<>((List<MRCMANAGEMENT$VolumeSnapshot>) clients.listSnapshots(volumeUuid))));
        } catch (RuntimeException e) {
            // The volume's metadata service is not reachable now; the last list stays.
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Cannot list snapshots of volume %s: %s", volumeUuid, e);
            changed.add(volumeUuid);
        }
    }
}
