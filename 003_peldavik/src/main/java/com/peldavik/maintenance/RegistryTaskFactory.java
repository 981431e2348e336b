/*
 * Runs the registry's own maintenance tasks. createTask wraps each descriptor in a RegistryJob
 * inside a TaskExecution. When the listener is set, the job runs synchronously: registry device
 * tasks remove each listed device from the registry replica set, metadata device and volume
 * placement tasks recompute replica sets through the placement service, and rebalancing moves
 * single replicas between metadata devices. Every volume change is written in its own database
 * transaction. The done and total counters feed describe, and the closed flag stops the work
 * between steps.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.clients.VolumeClient;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.PolicyLookup;
import com.peldavik.registry.placement.DeviceSelector;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.placement.VolumePlacement;
import com.peldavik.registry.service.ReplicaSetService;
import com.peldavik.registry.service.VolumeServiceImpl;
import com.peldavik.task.progress.BaseTaskProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tasks the registry runs itself (target "registry:"): moving the registry database off
 * devices (DRAIN/REGENERATE_REGISTRY_DEVICE), moving volume database replicas off metadata devices
 * (DRAIN/REGENERATE_METADATA_DEVICE), spreading them evenly over metadata devices
 * (REBALANCE_METADATA_DEVICES) and restoring the replica sets of volumes
 * (ENFORCE_VOLUME_PLACEMENT). The registry's TaskManager runs them like the services run theirs.
 */
public class RegistryTaskFactory implements TaskFactory {
    /**
     * createTask rejects any type outside this set, and getTaskTypes hands out the same
     * unmodifiable set.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskType> TASK_TYPES = Collections.unmodifiableSet(EnumSet.of(
            MAINTENANCEDATAMODEL$TaskType.DRAIN_REGISTRY_DEVICE,
            MAINTENANCEDATAMODEL$TaskType.REGENERATE_REGISTRY_DEVICE,
            MAINTENANCEDATAMODEL$TaskType.DRAIN_METADATA_DEVICE,
            MAINTENANCEDATAMODEL$TaskType.REGENERATE_METADATA_DEVICE,
            MAINTENANCEDATAMODEL$TaskType.REBALANCE_METADATA_DEVICES,
            MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_PLACEMENT));
    /**
     * Passed with every removeFromReplicaSet call made by the registry device tasks.
     */
    private static final ByteString COMMENT = ByteString.copyFromUtf8("Maintenance task of the registry");

    private final ReplicaSetService replicaSets;
    private final DeviceSelector deviceSelector;
    private final PlacementService placement;
    private final TaskExecutor runner;

    /**
     * Takes what the registry has for its tasks; the database, device manager data, volume
     * service, volume client, policy lookup and host name are not needed by the tasks it runs.
     */
    public RegistryTaskFactory(RegistryDatabase database, DeviceManagerData devices, ReplicaSetService replicaSets,
            VolumeServiceImpl volumes, VolumeClient volumeClient, DeviceSelector deviceSelector,
            PlacementService placement, PolicyLookup policies, TaskExecutor runner, String hostName) {
        this.replicaSets = replicaSets;
        this.deviceSelector = deviceSelector;
        this.placement = placement;
        this.runner = runner;
    }

    @Override
    public Set<MAINTENANCEDATAMODEL$TaskType> getTaskTypes() {
        return TASK_TYPES;
    }

    /**
     * Progress is seeded from oldProgress. The cursor is not read, so a resumed task walks its
     * devices or volumes from the start again.
     */
    @Override
    public Task createTask(TaskManager manager, MAINTENANCEDATAMODEL$TaskDescriptor task, ByteString cursor,
            MAINTENANCEDATAMODEL$TaskProgress oldProgress) {
        if (!TASK_TYPES.contains(task.getTaskType())) {
            throw new UnsupportedOperationException("The registry does not run " + task.getTaskType());
        }
        TaskContext context = new TaskContext(task, new BaseTaskProgress(oldProgress));
        return new TaskExecution(manager, context, new RegistryJob(task), runner);
    }

    /** One registry task; it runs to its end on the task thread when its listener is set. */
    final class RegistryJob implements TaskExecutor2 {
        private final MAINTENANCEDATAMODEL$TaskDescriptor task;
        private volatile boolean closed;
        private volatile int done;
        private volatile int total;

        RegistryJob(MAINTENANCEDATAMODEL$TaskDescriptor task) {
            this.task = task;
        }

        /**
         * The whole task runs on the caller's thread before this returns. A task that is closed
         * while running never reports to the listener, so the null that run returns after closing
         * is never taken as success.
         */
        @Override
        public void setListener(TaskListener listener) {
            String error;
            try {
                error = run();
            } catch (ErrorResponseException | RuntimeException e) {
                // Exceptions without a message are reported by their toString, so the error is
                // never null; a null would be read as success.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            if (!closed) {
                listener.finish(error);
            }
        }

        /** @return null when done, else what is left undone */
        String run() throws ErrorResponseException {
            switch (task.getTaskType()) {
                case DRAIN_REGISTRY_DEVICE:
                case REGENERATE_REGISTRY_DEVICE:
                    // total is the number of listed devices, and done counts each removal. An
                    // exception from one removal ends the task, leaving the remaining devices
                    // untouched.
                    total = task.getRestrictToDevicesCount();
                    for (long deviceId : task.getRestrictToDevicesList()) {
                        if (closed) {
                            return null;
                        }
                        // The registry policy of the health manager places a replacement replica.
                        replicaSets.removeFromReplicaSet(Long.toString(deviceId), HealthManager.healthManagerName, COMMENT);
                        done++;
                    }
                    return null;
                case DRAIN_METADATA_DEVICE:
                case REGENERATE_METADATA_DEVICE:
                    // No volume filter is applied: every live volume with a replica on one of the
                    // listed devices is re-placed without them.
                    return placeVolumes(null, new HashSet<>(task.getRestrictToDevicesList()));
                case REBALANCE_METADATA_DEVICES:
                    return rebalanceVolumes(new HashSet<>(task.getRestrictToDevicesList()));
                case ENFORCE_VOLUME_PLACEMENT:
                    // An empty volume list means all volumes. Since no device is evacuated, only
                    // devices leaving service are excluded, and every live volume is checked.
                    return placeVolumes(task.getRestrictToVolumesCount() == 0 ? null
                            : new HashSet<>(task.getRestrictToVolumesList()), Collections.<Long>emptySet());
                default:
                    throw new UnsupportedOperationException(task.getTaskType().toString());
            }
        }

        /**
         * Gives live volumes (those listed, or all when volumeFilter is null; with evacuated
         * devices only those with a replica on one) a replica set without the evacuated devices
         * and without devices leaving service, filled up to its replication factor.
         */
        String placeVolumes(Set<String> volumeFilter, Set<Long> evacuated) throws ErrorResponseException {
            // Usable devices are the selector's devices that are neither evacuated nor leaving
            // service; the id set lets the retainAll call below filter replicas quickly.
            List<DeviceInfo> usable = new ArrayList<>();
            Set<Long> usableIds = new HashSet<>();
            for (DeviceInfo device : deviceSelector.listDevices()) {
                long id = device.getDeviceRef().getDeviceId();
                if (!evacuated.contains(id) && !device.isLeaving()) {
                    usable.add(device);
                    usableIds.add(id);
                }
            }
            List<String> failed = new ArrayList<>();
            List<Volume> volumes = new ArrayList<>();
            // With evacuated devices, a volume is kept only if at least one of its replicas sits
            // on one of them.
            for (Volume volume : SystemStateProvider.getState().getVolumes()) {
                if (!volume.isDeleted()
                        && (evacuated.isEmpty() || !Collections.disjoint(volume.getReplicaDeviceIds(), evacuated))
                        && (volumeFilter == null || volumeFilter.contains(volume.getUuid()))) {
                    volumes.add(volume);
                }
            }
            total = volumes.size();
            for (Volume volume : volumes) {
                if (closed) {
                    return null;
                }
                VolumePlacement wanted = VolumePlacement.fromVolumeRecord(volume, 0);
                // The placement keeps the replicas on usable devices and places the rest anew.
                wanted.getReplicaDeviceIds().retainAll(usableIds);
                // A volume is skipped only when none of its replicas was dropped and it already
                // reaches its replication factor. For example, with replicas {1,2,3}, factor 3 and
                // device 2 evacuated, wanted becomes {1,3}; its size 2 differs from 3, so the
                // volume is placed anew.
                if (wanted.getReplicaDeviceIds().size() == volume.getReplicaDeviceIds().size()
                        && wanted.getReplicaDeviceIds().size() >= wanted.getReplicationFactor()) {
                    done++;
                    continue;
                }
                try {
                    // The placement gets only usable devices and the kept replicas, and returns
                    // the full new replica list.
                    List<Long> replicas = placement.computeReplicaSet(usable, null, wanted);
                    // The volume is looked up again inside the transaction. If it no longer
                    // exists, nothing is written, but it is still counted as done.
                    try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                        MutableVolume mutable = txn.findMutableVolume(volume.getUuid());
                        if (mutable != null) {
                            // The new version is the version read before placement plus one.
                            mutable.setReplicas(volume.getReplicaSetVersion() + 1, replicas);
                            // A preferred primary that is not in the new set is cleared to 0.
                            if (mutable.hasPreferredPrimaryReplica()
                                    && !replicas.contains(mutable.getPreferredPrimaryReplicaDeviceId())) {
                                mutable.setPreferredPrimaryReplicaDeviceId(0);
                            }
                            txn.commit();
                        }
                    }
                    done++;
                } catch (ErrorResponseException e) {
                    failed.add(volume.getUuid() + ": " + e.getMessage());
                }
            }
            return failed.isEmpty() ? null : "Replicas could not be placed for " + failed;
        }

        /**
         * Moves volume replicas, one at a time, from the metadata device with the most of them to
         * the one with the fewest that does not hold the volume yet, among the given devices (all
         * usable ones when none is given), until their counts differ by at most one.
         */
        String rebalanceVolumes(Set<Long> devices) throws ErrorResponseException {
            // Only non-leaving devices take part, limited to the given ones when any are given.
            // Replicas on devices outside this map are not counted.
            Map<Long, List<Volume>> byDevice = new HashMap<>();
            for (DeviceInfo device : deviceSelector.listDevices()) {
                long id = device.getDeviceRef().getDeviceId();
                if (!device.isLeaving() && (devices.isEmpty() || devices.contains(id))) {
                    byDevice.put(id, new ArrayList<>());
                }
            }
            for (Volume volume : SystemStateProvider.getState().getVolumes()) {
                if (volume.isDeleted()) {
                    continue;
                }
                for (Long id : volume.getReplicaDeviceIds()) {
                    if (byDevice.containsKey(id)) {
                        byDevice.get(id).add(volume);
                    }
                }
            }
            // At least two devices are needed for a move to happen.
            while (!closed && byDevice.size() > 1) {
                Long from = Collections.max(byDevice.keySet(), Comparator.comparingInt(id -> byDevice.get(id).size()));
                Long to = Collections.min(byDevice.keySet(), Comparator.comparingInt(id -> byDevice.get(id).size()));
                // The loop stops once the fullest and emptiest devices differ by at most one. For
                // example, counts 5 and 2 differ by 3, so one replica moves, giving 4 and 3, and
                // the task ends.
                if (byDevice.get(from).size() - byDevice.get(to).size() <= 1) {
                    return null;
                }
                Volume moved = null;
                // The first volume that is not already on the target is picked, so the new replica
                // set never names a device twice.
                for (Volume volume : byDevice.get(from)) {
                    if (!volume.getReplicaDeviceIds().contains(to)) {
                        moved = volume;
                        break;
                    }
                }
                // If every volume on the fullest device is already on the emptiest, the whole
                // rebalance ends, even if other pairs of devices could still swap.
                if (moved == null) {
                    return null;
                }
                List<Long> replicas = new ArrayList<>(moved.getReplicaDeviceIds());
                // The target takes the source's place in the list, so the order and size of the
                // replica set stay the same.
                replicas.set(replicas.indexOf(from), to);
                try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
                    MutableVolume mutable = txn.findMutableVolume(moved.getUuid());
                    if (mutable != null) {
                        mutable.setReplicas(moved.getReplicaSetVersion() + 1, replicas);
                        if (mutable.hasPreferredPrimaryReplica() && mutable.getPreferredPrimaryReplicaDeviceId() == from) {
                            mutable.setPreferredPrimaryReplicaDeviceId(0);
                        }
                        txn.commit();
                    }
                }
                // Only the in-memory counts are updated here; the next round picks its source and
                // target from them without reading the database again.
                byDevice.get(from).remove(moved);
                byDevice.get(to).add(moved);
                done++;
            }
            return null;
        }

        @Override
        public String describe(boolean showProgress) {
            // The device list is shown when the task names devices, otherwise the volume list. The
            // count is added only while total is above zero, and rebalancing never sets total.
            String what = task.getTaskType() + " " + (task.getRestrictToDevicesCount() > 0
                    ? "devices " + task.getRestrictToDevicesList() : "volumes " + task.getRestrictToVolumesList());
            return showProgress && total > 0 ? what + " (" + done + " of " + total + ")" : what;
        }

        @Override
        public void close() {
            // Checked between devices, volumes and moves, so a step already started still
            // completes.
            closed = true;
        }
    }
}
