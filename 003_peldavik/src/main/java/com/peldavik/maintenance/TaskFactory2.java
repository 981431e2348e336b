/*
 * Builds maintenance tasks for five task types. For each descriptor createTask picks a progress
 * wrapper and a task context, builds the matching executor from the collaborators given to the
 * constructor, and wraps both in a TaskExecution tied to the manager and the shared executor.
 * Cleanup and rebalance executors also get a device reporter and a registry client built from the
 * task id, priority and progress statistics. Cleanup is the only type that reads the stored blob;
 * the others ignore it.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.maintenance.cleanup.CleanupDataDeviceExecutor;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.fstrim.FstrimDeviceTask;
import com.peldavik.task.makedevice.MakeDeviceTask;
import com.peldavik.task.makedevice.MakeDeviceTaskProgress;
import com.peldavik.d.registry.DeviceRegistryClient;
import com.peldavik.d.replica.RebalanceTask;
import com.peldavik.d.replica.TaskHandle;
import com.peldavik.maintenance.reporting.DeviceTaskReporter;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.RequestLimiter;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RpcClient;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class TaskFactory2 implements TaskFactory {
    /**
     * Must match the cases in createTask: the default branch asserts that any type it receives is
     * absent from this set.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskType> supportedTaskTypes = Collections.unmodifiableSet(EnumSet.of(
                MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE,
                MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICE,
                MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE,
                MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE,
                MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

    private final DeviceManagerData scheduler;
    /**
     * Raw map passed unchanged to the cleanup and rebalance executors.
     */
    private final Map devices;
    /**
     * Shared executor handed to registry clients, reporters, the copy rate limiter and every
     * TaskExecution.
     */
    private final TaskExecutor context;
    private final LocalRequestScheduler deviceStore;
    private final RegistryClientFactory taskPolicy;
    private final RpcClient rpcClient;
    private final RequestLimiter rpcTimeouts;
    private final MetadataClientFactory layoutStore;
    private final RequestLimiter segmentResolver;
    private final StorageClientFactory rpcCommandSender;
    private final CapabilityIssuer rebalanceMetrics;
    private final RequestLimiter deviceCounter;
    private final String serviceId;

    public TaskFactory2(DeviceManagerData scheduler, Map devices, TaskExecutor context, LocalRequestScheduler deviceStore,
            RegistryClientFactory taskPolicy, RpcClient rpcClient, RequestLimiter rpcTimeouts,
            MetadataClientFactory layoutStore, RequestLimiter segmentResolver,
            StorageClientFactory rpcCommandSender, CapabilityIssuer rebalanceMetrics,
            RequestLimiter deviceCounter, String serviceId) {
        this.scheduler = scheduler;
        this.devices = devices;
        this.context = context;
        this.deviceStore = deviceStore;
        this.taskPolicy = taskPolicy;
        this.rpcClient = rpcClient;
        this.rpcTimeouts = rpcTimeouts;
        this.layoutStore = layoutStore;
        this.segmentResolver = segmentResolver;
        this.rpcCommandSender = rpcCommandSender;
        this.rebalanceMetrics = rebalanceMetrics;
        this.deviceCounter = deviceCounter;
        this.serviceId = serviceId;
    }

    @Override
    public Set<MAINTENANCEDATAMODEL$TaskType> getTaskTypes() {
        return supportedTaskTypes;
    }

    @Override
    public Task createTask(TaskManager manager, MAINTENANCEDATAMODEL$TaskDescriptor descriptor, ByteString blob,
            MAINTENANCEDATAMODEL$TaskProgress progress) {
        // This local shadows the field of the same name, so every use of the shared executor below
        // must be written this.context.
        TaskContext context;
        TaskExecutor2 task;
        switch(descriptor.getTaskType()) {
        case CLEANUP_DATA_DEVICE:
            // Cleanup needs exactly one target device; the assert is checked only when assertions
            // are enabled.
            assert descriptor.getRestrictToDevicesCount() == 1: "Invalid target device count.";
            // The progress wrapper must be a ProgressBase, because the casts of getProgress
            // below depend on it.
            BlobBackedTask cleanupTask = new BlobBackedTask(descriptor, blob, new ProgressBase(progress));
            // The BlobBackedTask serves both as context and as the executor's task, so the
            // executor works on the same blob that serialize writes out.
            context = cleanupTask;
            // The reporter and the registry client nested in its arguments are built from the same
            // task id, priority and statistics.
            task = new CleanupDataDeviceExecutor(cleanupTask, deviceStore, new DeviceTaskReporter(cleanupTask
                    .getTaskDescriptor().getTaskId(), cleanupTask.getTaskDescriptor().getTaskPriority(), ((ProgressBase) cleanupTask
                    .getProgress()).getStatistics(), layoutStore,
                    new DeviceRegistryClient(cleanupTask.getTaskDescriptor().getTaskId(), cleanupTask
                    .getTaskDescriptor().getTaskPriority(), ((ProgressBase) cleanupTask.getProgress()).getStatistics(), taskPolicy, rpcClient,
                    rpcTimeouts, this.context), segmentResolver, this.context), scheduler, devices);
            break;
        case REBALANCE_DATA_DEVICE:
            assert descriptor.getRestrictToDevicesCount() == 1 : "Invalid target device count.";
            // The progress must be a ProgressBase for the casts to getStatistics below.
            TaskContext taskContext = new TaskHandle(descriptor, new ProgressBase(progress));
            RebalanceThresholds thresholds;
            // Settings in the descriptor give thresholds that are validated and logged; otherwise
            // the shared DEFAULT is used.
            if (taskContext.getTaskDescriptor().hasRebalanceSettings()) {
                thresholds = new RebalanceThresholds(taskContext.getTaskDescriptor()
                        .getRebalanceSettings());
            } else {
                thresholds = RebalanceThresholds.DEFAULT;
            }
            context = taskContext;
            // One registry client is shared by the reporter and the file source, whereas the
            // cleanup branch builds it inside the reporter call.
            DeviceRegistryClient registryClient = new DeviceRegistryClient(taskContext.getTaskDescriptor()
                    .getTaskId(), taskContext.getTaskDescriptor().getTaskPriority(),
                    ((ProgressBase) taskContext.getProgress()).getStatistics(), this.taskPolicy, this.rpcClient,
                    this.rpcTimeouts, this.context);
            // The same file source goes to both the copy rate limiter and the rebalance task.
            RebalanceFileSource fileSource = new RebalanceFileSource(registryClient);

            task = new RebalanceTask(taskContext, thresholds, deviceStore,
                new DeviceTaskReporter(taskContext.getTaskDescriptor().getTaskId(),
                        taskContext.getTaskDescriptor().getTaskPriority(),
                        ((ProgressBase) taskContext.getProgress()).getStatistics(), this.layoutStore,
                        registryClient, this.segmentResolver, this.context), new CopyRateLimiter(
                        taskContext.getTaskDescriptor().getTaskId(), taskContext.getTaskDescriptor().getTaskPriority(),
                        ((ProgressBase) taskContext.getProgress()).getStatistics(), this.rpcCommandSender, fileSource,
                        this.rebalanceMetrics, this.deviceCounter, this.context), scheduler, devices, fileSource);
            break;
        case FSTRIM_DEVICE:
            assert descriptor.getRestrictToDevicesCount() == 1 : "Invalid target device count.";
            // Fstrim uses a plain TaskContext with ProgressBase and needs no blob.
            TaskContext baseTaskContext = new TaskContext(descriptor, new ProgressBase(progress));
            context = baseTaskContext;
            task = new FstrimDeviceTask(scheduler, baseTaskContext);
            break;
        case MAKE_DEVICE:
            // Make-device tasks use their own progress type, and this branch has no device-count
            // assert.
            TaskContext makeTaskContext = new TaskContext(descriptor, new MakeDeviceTaskProgress(progress));
            context = makeTaskContext;
            task = new MakeDeviceTask(makeTaskContext, serviceId);
            break;
        case RELEASE_ROLLOUT:
            // Release rollout progress is wrapped in ProgressAdapter.
            TaskContext rolloutContext = new TaskContext(descriptor, new ProgressAdapter(progress));
            context = rolloutContext;
            task = new ReleaseRolloutTask(rolloutContext);
            break;
        default:
            // With assertions enabled, a type listed in getTaskTypes but missing a case fails
            // here; any other type throws UnsupportedOperationException.
            assert !getTaskTypes().contains(descriptor.getTaskType());
            throw new UnsupportedOperationException();
        }
        // Every case sets both context and task before this point, as Java's definite assignment
        // requires for these locals.
        return new TaskExecution(manager, context, task, this.context);
    }
}
