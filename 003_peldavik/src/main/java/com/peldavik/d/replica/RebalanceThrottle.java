package com.peldavik.d.replica;

import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.StatvfsResult;
import com.peldavik.constants.LongConstant;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.RebalanceThresholds;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Workload throttle for file rebalancing. Tracks the budget a
 * {@link RebalanceTask} may allocate and how much of it has been cleared.
 *
 * The budget is obtained in {@link RebalanceTask#runRebalance()} from the
 * statistics of the local device.
 *
 */
class RebalanceThrottle {

    // The local device utilization is only evaluated on every n-th check.
    private static final LongConstant evaluationInterval =
            new LongConstant("task.rebalance.localDeviceNthEvaluation", 1000L);

    private final RebalanceThresholds capacityChecker;
    private final StorageDevice device;
    private final AtomicLong counter;

    // Total space allocated by this task.
    private long allocatedBytes;

    // Amount of space this task has cleared.
    private long clearedBytes;

    // Maximum total capacity that this task may allocate.
    private long budget;

    RebalanceThrottle(StorageDevice device, RebalanceThresholds capacityChecker) {
        this.device = device;
        this.capacityChecker = capacityChecker;
        this.counter = new AtomicLong();
    }
    
    boolean checkDeviceCapacity() {
        // The counter is incremented first, so with the default interval of 1000 the 1000th,
        // 2000th, ... calls read device stats; every other call passes unchecked.
        if (counter.incrementAndGet() % evaluationInterval.get() != 0) {
            return true;
        }
        try {
            StatvfsResult stat = Bridge.getStatvfs(device.getDirectoryStore().getRoot().getPath());
            if (capacityChecker.isOverutilized(stat.availableBytes, stat.totalBytes)) {
                return true;
            }
            // A device no longer overutilized zeroes the budget, so every later budget check
            // reports it as used up and no new files are allocated.
            budget = 0;
            return false;
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) Couldn't obtain device stat, because %s",
                    device.getDescriptor().getDeviceId(), ex);
            // An unreadable stat does not stop the rebalance; this check errs towards continuing.
            return true;
        }
    }

    void resetBudget() {
        budget = 0;
    }

    long getBudget() {
        return budget;
    }

    boolean isBudgetCleared() {
        return clearedBytes >= budget;
    }

    boolean isBudgetAllocated() {
        return allocatedBytes >= budget;
    }

    void addAllocated(long bytes) {
        this.allocatedBytes += bytes;
    }

    /**
     *
     * @param targetDeviceBytes size of the processed file
     * @param otherDevicesBytes disk space that was cleared
     */
    void recordCleared(long targetDeviceBytes, long otherDevicesBytes) {
        // Example: a 100-byte file that cleared 40 bytes adds 40 to cleared and lowers allocated
        // by 60; clearing all 100 leaves allocated unchanged.
        this.clearedBytes += otherDevicesBytes;
        this.allocatedBytes -= targetDeviceBytes;
        this.allocatedBytes += otherDevicesBytes;
        assert allocatedBytes >= clearedBytes;
    }

    void refreshBudget() {
        // Recycle the allocations already made for operations that completed.
        if (budget > 0) {
            // Example: allocated 500 and cleared 300 become allocated 200 and cleared 0, leaving
            // only in-flight bytes allocated.
            this.allocatedBytes -= clearedBytes;
            this.clearedBytes = 0;
        }

        try {
            StatvfsResult stat;
            stat = Bridge.getStatvfs(device.getDirectoryStore().getRoot().getPath());
            budget = capacityChecker.bytesToMove(stat.totalBytes, stat.availableBytes);
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) Couldn't obtain device stat, because %s",
                    device.getDescriptor().getDeviceId(), ex);
            // A zero budget makes runRebalance finish the task as done.
            budget = 0;
        }
    }

}
