/*
 * Runs a rebalance task that moves files off one target device, the first restrict-to device in
 * the task descriptor. setListener checks the target and loads the device list, after which
 * DeviceListCallback calls runRebalance to size a byte budget from free space and start a
 * PlacementRun inside a FileProcessingPool. The pool feeds scheduleFile, which starts a
 * FileRebalancer per file while budget room remains and backlogs the rest. Each completion reaches
 * onSuccess, updates the budget and statistics, and may resume one backlog file. Device events,
 * errors and close end the run through state and cancelPlacementRun.
 */
package com.peldavik.d.replica;

import com.google.common.base.Strings;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceEventListener;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.DeviceListLoader;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.maintenance.PlacementRun;
import com.peldavik.maintenance.RebalanceThresholds;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.mrc.UsageTracker;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * TaskExecutor which purges the local device by re-using the file placing code in
 * {@link PlacementRun}.
 */
public class RebalanceTask extends ResultHandler<CpuTopologyProvider, RPC$RPCHeader$ErrorResponse> implements DeviceEventListener,
        TaskExecutor2,
        ProcessingCallback<FileEntry, CpuTopologyProvider> {

    /**
     * Task priorities at or above this value map to work priority 0, and lower ones map to null.
     */
    private final static int priorityThreshold = 50;

    private final TaskContext context;

    // Translated version of the task priority with respect to placement.
    private final Integer workPriority;
    private final RebalanceThresholds storageView;
    private final LocalRequestScheduler placementPolicy;
    private final UsageTracker usageTracker;
    private final CopyRateLimiter placementErrors;
    private final LocalRegistry statusLog;
    private final DeviceManagerData registry;
    private final Map devicesById;
    private final DeviceListLoader deviceLoader;

    // Files deferred while the budget is fully allocated.
    final BlockingQueue<FileEntry> backlog;

    private StorageDevice targetDevice;
    RebalanceThrottle budget;
    /**
     * Underutilized devices chosen in runRebalance and shared by every FileRebalancer of the run.
     */
    private Collection candidates;
    /**
     * Volatile so that a state written by a device event or a callback is seen by the other
     * methods; only RUNNING lets scheduleFile start or queue files.
     */
    volatile TaskState state;
    TaskListener taskHandle;
    PlacementRun placementRun;
    FileProcessingPool<FileEntry, CpuTopologyProvider> rebalanceRun;
    /**
     * Count of FileRebalancers started but not yet completed; onSuccess and a refused tryPlace
     * decrement it.
     */
    volatile int pendingMoves;

    public RebalanceTask(
            TaskContext context,
            RebalanceThresholds storageView,
            LocalRequestScheduler placementPolicy,
            UsageTracker usageTracker,
            CopyRateLimiter placementErrors, DeviceManagerData registry,
            Map devicesById, DeviceListLoader deviceLoader) {

        this.context = context;
        this.storageView = storageView;
        this.placementPolicy = placementPolicy;
        this.usageTracker = usageTracker;
        this.placementErrors = placementErrors;
        this.registry = registry;
        this.devicesById = devicesById;
        this.deviceLoader = deviceLoader;

        // Example: priority 70 gives work priority 0, and priority 30 gives null.
        this.workPriority = computePriority(context.getTaskDescriptor());
        this.backlog = new LinkedBlockingQueue<>();
        this.statusLog = new LocalRegistry();
        this.state = TaskState.RUNNING;
    }

    @Override
    public String describe(boolean listsTarget) {
        // Read once into a local so that the null check and the call use the same reference.
        FileProcessingPool run = rebalanceRun;
        String html = run == null ? "" : run.describeState(listsTarget);
        html += statusLog + "<br>\nmode: " + state
                + "<br>\n# files in backlog: " + backlog.size()
                + "<br>\n# pending file rebalances: " + pendingMoves;
        return html;
    }

    /**
     * Registers for device events, fetches devices synchronously, resolves and checks the target
     * device, creates the budget, then loads the device list asynchronously. Only the interrupt
     * path restores the thread's interrupt flag, and an unreachable registry finishes the task
     * rather than aborting it.
     */
    @Override
    public void setListener(TaskListener listener) {
        assert this.taskHandle == null : "Task already started.";
        this.taskHandle = listener;
        registry.addListener(this);
        try {
            registry.fetchDevices(context.getTaskDescriptor().getRestrictToDevicesList());
        } catch (IOException ex) {
            listener.finish("Registry Service unreachable: " + ex);
            return;
        } catch (InterruptedException ex) {
            listener.abort("Abandoned due to service shutdown.");
            Thread.currentThread().interrupt();
            return;
        }

        targetDevice = (StorageDevice) devicesById.get(context.getTaskDescriptor().getRestrictToDevices(0));
        // A non-null result from checkAvailability means the device is unavailable, which cancels
        // the task before any budget exists.
        if (targetDevice == null || targetDevice.checkAvailability(false) != null) {
            setState(TaskState.CANCELED);
            listener.abort("Abandoned because the target device '" +
                    context.getTaskDescriptor().getRestrictToDevices(0) + 
                    "' is not available.");
            return;
        }
        budget = new RebalanceThrottle(targetDevice, storageView);
        deviceLoader.load(statusLog, new DeviceListCallback(this, listener));
    }

    /**
     * Called by DeviceListCallback after the device list loads. It finishes the task at once when
     * the refreshed budget is not positive or no underutilized candidates exist. Otherwise it sets
     * up the pool, whose scheduleFill starts delivering files to scheduleFile.
     */
    final void runRebalance() {
        budget.refreshBudget();
        if (budget.getBudget() <= 0) {
            setState(TaskState.DONE);
            taskHandle.finish(null);
            return;
        }
        if (state == TaskState.RUNNING) {
            ((TaskHandle) context.getHandle()).getProgress().setFileCount(budget.getBudget());
        }
        candidates = storageView.filterUnderutilized(deviceLoader.getSnapshot().getDevices());
        if (candidates.isEmpty()) {
            setState(TaskState.DONE);
            taskHandle.finish(null);
            return;
        }

        try {
            // These asserts expect a single run per task: nothing queued, and no pool or placement
            // run yet.
            assert backlog.isEmpty();
            assert rebalanceRun == null;
            assert placementRun == null;
            placementRun = new PlacementRun(
                    context.getTaskDescriptor().getTaskId(),
                    context.getTaskDescriptor().getTaskPriority(), workPriority,
                    placementPolicy, targetDevice, usageTracker, statusLog, "", 
                    context.getTaskDescriptor().getRestrictToDevices(0),
                    ((TaskHandle) context.getHandle()).getPlacementConstraints());
            rebalanceRun = new FileProcessingPool(placementRun, this, null);

            rebalanceRun.scheduleFill();
        } catch (ErrorResponseException ex) {
            // A construction error from the PlacementRun or the pool is passed to fail instead of
            // propagating.
            fail(ex.getErrorResponse());
        }
    }

    /**
     * Worked example: the budget is 100 MB, 80 MB is allocated and a 30 MB file arrives. Since 80
     * < 100, allocation becomes 110 MB and the file starts. The next file finds 110 >= 100 and
     * waits in the backlog. The file's size is reserved before tryPlace and is not returned if
     * tryPlace refuses, because the budget has been zeroed by then.
     */
    @Override
    public void scheduleFile(FileEntry entry) {
        if (state != TaskState.RUNNING) {
            // Don't submit anything on shutdown.
            cancelFile(entry);
            return;
        }
        if (budget.isBudgetCleared()) {
            // The budget is fully used.
            cancelFile(entry);
            return;
        }
        if (budget.isBudgetAllocated()) {
            // Files are queued only while a move is pending, because each completion in onSuccess
            // is what drains the backlog.
            assert pendingMoves > 0 : "rebalance task is dead";
            this.backlog.add(entry);
        } else {
            budget.addAllocated(entry.getFileSize());
            FileRebalancer item = new FileRebalancer(
                    context.getTaskDescriptor().getTaskId(),
                    context.getTaskDescriptor().getTaskPriority(), workPriority,
                    entry, candidates, storageView, placementPolicy,
                    usageTracker, placementErrors, statusLog, targetDevice,
                    budget, ((TaskHandle) context.getHandle()).getPlacementConstraints(), this);
            pendingMoves++;
            // A refusal means the budget was zeroed, so the whole placement run is cancelled,
            // draining and finishing the backlog files, and then this file is finished.
            if (!item.tryPlace()) {
                pendingMoves--;
                assert budget.isBudgetCleared();
                cancelPlacementRun();
                cancelFile(entry);
            }
        }
    }

    @Override
    public void onSuccess(final CpuTopologyProvider completion) {
        pendingMoves--;
        applyCompletion(completion);
        cancelFile(completion.getFile());

        if (state != TaskState.RUNNING) {
            // Task got canceled / registry has declared this to be a different mode.
            return;
        }

        if (budget.isBudgetCleared()) {
            // The budget is fully used.
            cancelPlacementRun();
        } else {
            // recordCleared subtracts the file size and adds the cleared bytes, so allocation
            // falls only by the difference: a 30 MB file that cleared 10 MB frees 20 MB.
            if (!backlog.isEmpty() && !budget.isBudgetAllocated()) {
                FileEntry next = backlog.poll();
                scheduleFile(next);
            } else {
                // Do not expect the rebalance task to run dry prematurely.
                assert pendingMoves > 0 || rebalanceRun.isFillScheduled();
            }
        }
    }
    
    /**
     * Outdated replica sets are counted apart from processed files. A processed file is reported
     * unavailable; failed when it has an error message or a condition; or otherwise done.
     */
    private void applyCompletion(CpuTopologyProvider completion) {
        budget.recordCleared(completion.getFile().getFileSize(),
                completion.getClearedDiskSpace());
        ((TaskHandle) context.getHandle()).addClearedBytes(completion.getClearedDiskSpace());
        ((TaskHandle) context.getHandle()).addMovedBytes(completion.getFile().getFileSize());

        if (completion.isReplicaSetOutdated()) {
            ((TaskHandle) context.getHandle()).countOutdated();
        } else {
            ((TaskHandle) context.getHandle()).countProcessed();
            if (completion.isTargetUnavailable()) {
                ((TaskHandle) context.getHandle()).reportUnavailable(completion.getFile());
            } else if (!Strings.isNullOrEmpty(completion.getErrorMessage()) ||
                    !completion.isConditionMissing()) {
                ((TaskHandle) context.getHandle()).reportFailed(completion.getDescriptor());
            } else {
                ((TaskHandle) context.getHandle()).reportDone(completion.getFile());
            }
        }
    }
    
    /**
     * Used for completed, refused and drained files alike; the pool is told by file id that the
     * entry is finished.
     */
    private void cancelFile(FileEntry item) {
        assert !backlog.contains(item) : "File " + item + " still in backlog.";
        rebalanceRun.finish(item.getId());
    }

    /**
     * Only a RUNNING task is marked DONE, so a task that was already cancelled is not reported as
     * finished here.
     */
    @Override
    public void onExhausted() {
        if (state == TaskState.RUNNING) {
            setState(TaskState.DONE);
            taskHandle.finish(null);
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
       onError(error);
    }
    
    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // A new Exception is logged so the warning carries a stack trace. The task then finishes
        // with the error message and type rather than aborting.
        Logging.logError(Logging.LEVEL_WARN, this,
                new Exception(String.valueOf(error)),
                "Rebalance task failed because of the unrecoverable error: %s",
                error);
        setState(TaskState.CANCELED);
        taskHandle.finish(error.getErrorMessage() + " / " + error.getErrorType());
    }

    @Override
    public void onDeviceAdded(DeviceDescriptor descriptor, DIRDATAMODEL$StorageDevice$Status status) {
        // no-op
    }

    @Override
    public void onDeviceRemoved(long removedDeviceId, DIRDATAMODEL$StorageDevice$Status status) {
        // Only removal of the target device cancels the task.
        if (removedDeviceId == context.getTaskDescriptor().getRestrictToDevices(0)) {
            setState(TaskState.CANCELED);
            taskHandle.abort("Abandoned because the target device '"
                    + removedDeviceId + "' was removed.");
        }
    }

    @Override
    public void onDeviceStatusChanged(long changedDeviceId, DIRDATAMODEL$StorageDevice$Status modeChange) {
        // Any status other than ONLINE for the target device cancels the task.
        if (changedDeviceId == context.getTaskDescriptor().getRestrictToDevices(0) &&
                modeChange != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
            setState(TaskState.CANCELED);
            taskHandle.abort("Abandoned because the target device '" +
                    changedDeviceId + "' mode changed to " + modeChange + ".");
        }
    }

    /**
     * Unregisters from device events before closing the status log and cancelling the placement
     * run.
     */
    @Override
    public void close() {
        registry.removeListener(this);
        statusLog.close();
        cancelPlacementRun();
    }

    /**
     * Synchronized and null-guarded, so only the first call closes the run. The backlog is drained
     * into a snapshot before its files are finished, so cancelFile's assert that a file is no
     * longer queued holds.
     */
    private synchronized void cancelPlacementRun() {
        PlacementRun run = placementRun;
        if (run != null) {
            run.close();
            placementRun = null;
            Collection<FileEntry> backlogSnapshot = new ArrayList<FileEntry>();
            backlog.drainTo(backlogSnapshot);
            for (FileEntry file : backlogSnapshot) {
                cancelFile(file);
            }
        }
    }

    void setState(TaskState state) {
        this.state = state;
    }

    private static Integer computePriority(MAINTENANCEDATAMODEL$TaskDescriptor descriptor) {
        int priority = descriptor.getTaskPriority();
        return priority >= priorityThreshold ? Integer.valueOf(0) : null;
    }

}
