/*
 * Carries one file through a rebalance attempt away from the target device. tryPlace either asks
 * the usage tracker for a suitable underutilized device, with SuitableDeviceCallback continuing
 * the work, or hands the file to a FileOperation. Both paths report to completionCallback with the
 * outcome object built here. The candidates collection and the budget throttle are shared with the
 * RebalanceTask that created this object.
 */
package com.peldavik.d.replica;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.RebalanceThresholds;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.maintenance.placement.PlacementConstraints;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Handle an individual unit of work of the rebalance task.
 */
class FileRebalancer {

    /**
     * Raw Function used with Collections2.transform to turn candidate devices into device ids.
     */
    private static final Function deviceIdFunction = new DeviceIdFunction();

    /**
     * Fixed set of five placement errors; the EnumSet is wrapped so callers cannot add or remove
     * entries.
     */
    static final Set<PlacementError> abortErrors = Collections.unmodifiableSet(
            EnumSet.of(PlacementError.FILE_UNKNOWN_TO_VOLUME,
            PlacementError.FILE_VOLUME_DELETED,
            PlacementError.ORPHANED_FILE,
            PlacementError.REPLICA_UNKNOWN_TO_FILE,
            PlacementError.SEGMENT_UNKNOWN_TO_LAYOUT));

    final String taskId;
    private final int taskPriority;

    // Translated version of the task priority with respect to placement.
    private final Integer workPriority;
    final FileEntry file;
    /**
     * Same collection instance for every FileRebalancer of a run; notifyDevicesCleared changes its
     * devices in place.
     */
    private final Collection<DeviceInfo> candidates;
    private final RebalanceThresholds storageView;
    private final LocalRequestScheduler placementPolicy;
    private final UsageTracker usageTracker;
    private final CopyRateLimiter placementErrors;
    private final LocalRegistry statusLog;
    final StorageDevice targetDevice;
    private final RebalanceThrottle budget;
    private final PlacementConstraints placementConstraints;
    final ResultHandler completionCallback;

    final CpuTopologyProvider outcome;

    FileRebalancer(
            String taskId, int taskPriority, Integer workPriority,
            FileEntry file, Collection<DeviceInfo> candidates,
            RebalanceThresholds storageView,
            LocalRequestScheduler placementPolicy,
            UsageTracker usageTracker,
            CopyRateLimiter placementErrors, LocalRegistry statusLog,
            StorageDevice targetDevice, RebalanceThrottle budget,
            PlacementConstraints placementConstraints,
            ResultHandler completionCallback) {

        this.taskId = taskId;
        this.taskPriority = taskPriority;
        this.workPriority = workPriority;
        this.file = file;
        this.candidates = candidates;
        this.storageView = storageView;
        this.placementPolicy = placementPolicy;
        this.usageTracker = usageTracker;
        this.placementErrors = placementErrors;
        this.statusLog = statusLog;
        this.targetDevice = targetDevice;
        this.budget = budget;
        this.placementConstraints = placementConstraints;
        this.completionCallback = completionCallback;

        // The outcome receives this object while the constructor is still running; all fields are
        // assigned above, so it sees them set.
        this.outcome = new CpuTopologyProvider(this);
    }

    /**
     * Returns false only when no work was started for the file; true means a lookup or file
     * operation is in flight and will finish through a callback. SuitableDeviceCallback calls it
     * again after updating the file, so the same file can pass through this switch twice.
     */
    boolean tryPlace() {
        // Files that pass the placement check are moved to a suitable device,
        // all others are handled by a file operation.
        switch (file.getPlacementCheck()) {
            case OK:
                // Guava returns a lazy view, so the ids are computed from the filtered devices
                // each time it is traversed.
                Collection<Long> bids = Collections2.transform(
                        storageView.filterUnderutilized(candidates),
                        deviceIdFunction);
                // No underutilized device is left, so the budget is zeroed; RebalanceTask asserts
                // the budget is cleared after this false and cancels the placement run.
                if (bids.isEmpty()) {
                    budget.resetBudget();
                    return false;
                }
                // Only every n-th call stats the device, and a call that finds it no longer
                // overutilized has already zeroed the budget before returning false.
                if (budget.checkDeviceCapacity()) {
                    SuitableDeviceCallback callback = new SuitableDeviceCallback(this);
                    usageTracker.findSuitableDevice(file.getVolumeId(), file.getGlobalFileId(),
                            file.getStripe().getSegmentOffset(),
                            file.getStripe().getStripeId(), file.getFileSize(),
                            targetDevice.getDescriptor().getDeviceId(),
                            storageView.getFreeSpaceUpperBoundaryFraction(),
                            bids, statusLog, callback);
                } else {
                    return false;
                }
                break;
            // Any placement check other than OK goes through a FileOperation, which reports
            // through FileOpCallback.
            default:
                FileOpCallback callback = new FileOpCallback(this);
                FileOperation op = new FileOperation(
                        taskId, taskPriority, workPriority, file,
                        placementPolicy, usageTracker, placementErrors,
                        statusLog, targetDevice, placementConstraints,
                        callback);
                op.drain();
        }
        return true;
    }
    
    /**
     * Adds needed bytes to the used size of each candidate whose id is in deviceIds, so later
     * filtering over the shared candidates sees the new usage; a null or empty set changes
     * nothing.
     */
    final void notifyDevicesCleared(Set<Long> deviceIds, long needed) {
        if (deviceIds == null || deviceIds.isEmpty()) return;
        
        for (DeviceInfo device : candidates) {
            if (deviceIds.contains(device.getDeviceRef().getDeviceId())) {
                device.addUsedBytes(needed);
            }
        }
    }

}
