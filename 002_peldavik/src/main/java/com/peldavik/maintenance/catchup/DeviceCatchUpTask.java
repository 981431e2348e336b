/*
 * Catches up the volumes of one device, the descriptor's first restricted device, by running a job
 * per volume. start registers for device events, fetches the restricted devices and hands the
 * volume uuid lookup to DeviceLookupCallback. Each volume job syncs the local replica through
 * VolumeRemovedCallback, and startNextVolume refills freed slots from pendingVolumes until the
 * list is used up and the task completes. Removal of the device, or any status other than ONLINE,
 * abandons the task.
 */
package com.peldavik.maintenance.catchup;

import com.peldavik.common.ids.VolumeIds;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceEventListener;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.maintenance.RolloutTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCatchUpTask implements DeviceEventListener, RolloutTask {
    final TaskContext task;
    private final MetadataRequestFactory deviceLocator;
    private final DeviceManagerData registry;
    final int maxConcurrent;
    final Map<String, VolumeJob> volumeJobs;

    volatile List pendingVolumes;
    TaskListener taskCallback;
    /** Number of running volume jobs. */
    volatile int activeCount;
    /** Index of the next volume to start within the pending list. */
    private int nextIndex;

    public DeviceCatchUpTask(TaskContext task,
                             MetadataRequestFactory deviceLocator, DeviceManagerData registry,
                             int maxConcurrent) {
        this.task = task;
        this.deviceLocator = deviceLocator;
        this.registry = registry;
        this.maxConcurrent = maxConcurrent;
        volumeJobs = new ConcurrentHashMap<>();
        this.pendingVolumes = Collections.emptyList();
    }

    /**
     * Passed with the device id and encoded volume id when each volume job's task callback is
     * created.
     */
    private static final String RETRYABLE_ERROR_CODE =
            "SYNC_LOCAL_REPLICA_RETRYABLE";

    @Override
    public String describe(boolean verbose) {
        StringBuilder sb = new StringBuilder("Volumes in progress: ");
        if (verbose) {
            sb.append("<br>\n");
            for (Map.Entry<String, VolumeJob> entry : volumeJobs.entrySet()) {
                sb.append(entry.getKey());
                if (entry.getValue().lastError != null) {
                    sb.append(" latest retryable error: ");
                    sb.append(entry.getValue().lastError.getErrorMessage());
                    sb.append(" / ");
                    sb.append(entry.getValue().lastError.getErrorType());
                }
                sb.append("<br>\n");
            }
            sb.append("<br>\nPending volumes:<br>\n");
            // Read once into a local, so a list assigned during the loop does not mix with the old
            // one; only entries from nextIndex on are still pending.
            List pendingVolumes = this.pendingVolumes;
            for (int i = nextIndex; i < pendingVolumes.size(); i++) {
                sb.append(pendingVolumes.get(i) + "<br>\n");
            }
        } else {
            // Compact form: running jobs over the concurrency limit, for example "2 / 4".
            sb.append(activeCount + " / " + maxConcurrent + "<br>\n");
        }
        return sb.toString();
    }

    @Override
    public void start(TaskListener callback) {
        assert this.taskCallback == null : "Task already started.";
        this.taskCallback = callback;
        // Registered before anything else, so device events can abandon the task from here on;
        // close unregisters it.
        registry.addListener(this);
        try {
            registry.fetchDevices(task.getTaskDescriptor().getRestrictToDevicesList());
        } catch (IOException ex) {
            // An unreachable registry completes the task with an error message; an interrupt
            // abandons it and restores the thread's interrupt flag.
            callback.complete("Registry Service unreachable: " + ex);
            return;
        } catch (InterruptedException ex) {
            callback.abandon("Abandoned due to service shutdown.");
            Thread.currentThread().interrupt();
            return;
        }
        scheduleDeviceLookup();
    }

    private void scheduleDeviceLookup() {
        DeviceLookupCallback fileLoadCallback = new DeviceLookupCallback(this);
        deviceLocator.syncLocalVolumeUuids(
                task.getTaskDescriptor().getRestrictToDevices(0),
                fileLoadCallback);
    }

    /** Start another job on the next pending volume, or complete the whole task
     * once none is left and no job is running. */
    final void startNextVolume() {
        // The caller's finished slot is released first, then either refilled or, when no volumes
        // are left, the task completes once the last job ends. For example, with activeCount 2,
        // three volumes and nextIndex 2: a job ends, the count drops to 1 and the third volume
        // starts, bringing it back to 2. The next end leaves 1 and returns; the last brings it to
        // 0 and completes with null.
        activeCount--;
        if (nextIndex >= pendingVolumes.size()) {
            if (activeCount == 0) {
                taskCallback.complete(null);
            }
            return;
        }
        activeCount++;
        String volumeUuid = (String) pendingVolumes.get(nextIndex++);
        Long deviceId = task.getTaskDescriptor().getRestrictToDevices(0);
        VolumeJob volumeJob = new VolumeJob(
                ((ProgressBase) task.getProgress()).getIdSource()
                        .createTaskCallback(RETRYABLE_ERROR_CODE, deviceId,
                        VolumeIds.encode(volumeUuid),
                        new VolumeJobCallback(this, volumeUuid)));
        // Kept per volume uuid so describe can show each running job and its latest retryable
        // error.
        volumeJobs.put(volumeUuid, volumeJob);
        startVolumeJob(volumeUuid, volumeJob);
    }

    void startVolumeJob(String volumeUuid,
                                VolumeJob volumeJob) {
        VolumeRemovedCallback callback =
                new VolumeRemovedCallback(this,
                        volumeUuid, volumeJob);
        // The replica sync for this volume on the target device reports to VolumeRemovedCallback,
        // which holds the job.
        deviceLocator.syncLocalReplica(
                task.getTaskDescriptor().getRestrictToDevices(0),
                volumeUuid, callback);
    }

    @Override
    public void onDeviceAdded(DeviceDescriptor descriptor,
                               DIRDATAMODEL$StorageDevice$Status status) {
        // ignore
    }

    @Override
    public void onDeviceRemoved(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        if (deviceId == task.getTaskDescriptor().getRestrictToDevices(0)) {
            taskCallback.abandon(
                    "Abandoned because the target device '" + deviceId +
                            "' was removed.");
        }
    }

    @Override
    public void onDeviceStatusChanged(long deviceId,
                                      DIRDATAMODEL$StorageDevice$Status newStatus) {
        // Any status other than ONLINE on the target device abandons the whole task, not only the
        // affected volume jobs.
        if (deviceId == task.getTaskDescriptor().getRestrictToDevices(0)
                && newStatus != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            taskCallback.abandon(
                    "Abandoned because the target device '" + deviceId +
                            "' mode changed to " + newStatus + ".");
        }
    }

    @Override
    public void close() {
        registry.removeListener(this);
        // Resets the running count; jobs already started are not cancelled here.
        activeCount = 0;
    }
}
