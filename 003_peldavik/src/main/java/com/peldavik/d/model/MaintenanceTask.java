/*
 * Defines the abstract base for maintenance tasks. A task is identified by a TaskId key, and every
 * other attribute is read on demand from the persistent task state proto that a subclass supplies
 * through getProto. The settings getters and the is... predicates all go through getProto or
 * getTaskDescriptor, so they reflect whatever proto the subclass returns at that moment and keep
 * no copies. State predicates test the current state against four fixed enum sets, and the same
 * checks are exposed as static helpers for callers that hold only a state value. Ordering,
 * equality and hashing use the key alone, while describeTarget maps a task type and its restrict
 * lists or settings to a target string.
 */
package com.peldavik.d.model;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.foundation.TimeSync;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$EnforcePlacementSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FstrimSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ScrubSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Maintenance task abstract class
 */
@SuppressWarnings("rawtypes") // Needed for compareTo
public abstract class MaintenanceTask implements Comparable, TaskEntity {
    /**
     * Identity of the task: equals, hashCode and compareTo use only this key, so two tasks with
     * the same key compare equal even if their protos differ.
     */
    protected final TaskId key;

    /**
     * Returned by describeTarget, in place of a concrete address, for task types that
     * TaskGenerators reports as supported.
     */
    public static final String METATASK_PREFIX = "metatask:";

    /**
     * Holds FINISHED and FAILED, and isFinished checks this set, so a failed task also counts as
     * finished there while a canceled one does not.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskState$State> COMPLETED_STATES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL$TaskState$State.FINISHED, MAINTENANCEDATAMODEL$TaskState$State.FAILED));
    /**
     * The states that end a task's life; isTerminated, isCancelableState and isActiveState all
     * exclude the states found here.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskState$State> TERMINAL_STATES = Collections.unmodifiableSet(
        EnumSet.of(MAINTENANCEDATAMODEL$TaskState$State.CANCELED, MAINTENANCEDATAMODEL$TaskState$State.FINISHED, MAINTENANCEDATAMODEL$TaskState$State.FAILED));
    /**
     * SCHEDULED is in both this set and DISPATCHED_STATES, so a scheduled task is pending and
     * dispatched at the same time.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskState$State> PENDING_STATES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL$TaskState$State.QUEUED, MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED));
    /**
     * Unlike PENDING_STATES, this set leaves out QUEUED and includes RUNNING.
     */
    private static final Set<MAINTENANCEDATAMODEL$TaskState$State> DISPATCHED_STATES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED, MAINTENANCEDATAMODEL$TaskState$State.RUNNING));

    /**
     * Wraps a stored state in a PersistentTaskImpl, passing null as the constructor's second
     * argument.
     */
    public static PersistentTaskImpl fromState(MAINTENANCEDATAMODEL$PersistentTaskState taskState) {
        return new PersistentTaskImpl(taskState, null);
    }

    /**
     * Creates a new maintenance task.
     * Actual task creation is delegated to the sub classes.
     */
    public MaintenanceTask(TaskId key) {
        // The key must be non-null, because hashCode, equals and compareKeys call methods on it.
        this.key = key;
    }

    public TaskId getKey() {
        return key;
    }

    /** returns getProto.getTaskDescription.getTaskType without additional isPresent checks */
    public MAINTENANCEDATAMODEL$TaskType getTaskType() {
        // Reads through getTaskDescriptor; for an unset descriptor protobuf returns the default
        // instance, so this yields the default type instead of throwing.
        return getTaskDescriptor().getTaskType();
    }

    /**
     * @return true if the task key is a single component
     */
    public boolean isDetached() {
        return key.isSingleComponent();
    }

    public boolean hasSubTasks() {
        // True only when the descriptor lists at least one sub task id; an unset repeated field
        // reads as an empty list, so the result is false.
        return !getSubTaskIdList().isEmpty();
    }

    public List<String> getSubTaskIdList() {
        return getTaskDescriptor().getSubTaskIdList();
    }

    public List<Long> getRestrictToDevicesList() {
        return getTaskDescriptor().getRestrictToDevicesList();
    }

    public ProtocolStringList getRestrictToVolumesList() {
        return getTaskDescriptor().getRestrictToVolumesList();
    }

    public MAINTENANCEDATAMODEL$CopyFilesSettings getCopyFilesSettings() {
        return getTaskDescriptor().getCopyFilesSettings();
    }

    public MAINTENANCEDATAMODEL$DeleteFilesSettings getDeleteFilesSettings() {
        return getTaskDescriptor().getDeleteFilesSettings();
    }

    public MAINTENANCEDATAMODEL$FstrimSettings getFstrimSettings() {
        return getTaskDescriptor().getFstrimSettings();
    }

    public boolean hasMakeDeviceSettings() {
        return getTaskDescriptor().hasMakeDeviceSettings();
    }

    public MAINTENANCEDATAMODEL$MakeDeviceSettings getMakeDeviceSettings() {
        return getTaskDescriptor().getMakeDeviceSettings();
    }

    public MAINTENANCEDATAMODEL$CatchUpSettings getCatchUpSettings() {
        return getTaskDescriptor().getCatchUpSettings();
    }

    public MAINTENANCEDATAMODEL$ScrubSettings getScrubSettings() {
        return getTaskDescriptor().getScrubSettings();
    }

    public MAINTENANCEDATAMODEL$EnforcePlacementSettings getEnforcePlacementSettings() {
        return getTaskDescriptor().getEnforcePlacementSettings();
    }

    public boolean hasReleaseRolloutSettings() {
        return getTaskDescriptor().hasReleaseRolloutSettings();
    }

    public MAINTENANCEDATAMODEL$ReleaseRolloutSettings getReleaseRolloutSettings() {
        return getTaskDescriptor().getReleaseRolloutSettings();
    }

    public boolean hasRebalanceSettings() {
        return getTaskDescriptor().hasRebalanceSettings();
    }

    public MAINTENANCEDATAMODEL$RebalanceSettings getRebalanceSettings() {
        return getTaskDescriptor().getRebalanceSettings();
    }

    /** Returns the derived target of this task. For example, either
     * device/devices, volume, or a custom string.
     */
    public String getTargetId() {
        // Delegates to the static describeTarget with this task's proto, so it throws
        // UnsupportedOperationException for the types describeTarget rejects.
        return describeTarget(getProto());
    }

    public String getRunningAtServiceUuid() {
        return getProto().getRunningAtServiceUuid();
    }

    public ByteString getContinuationCursor() {
        return getProto().getContinuationCursor();
    }

    public int getTaskPriority() {
        // Defaults to zero
        return getTaskDescriptor().getTaskPriority();
    }

    public MAINTENANCEDATAMODEL$TaskState$State getTaskState() {
        return getProto().getTaskState();
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType getOwnerType() {
        return getProto().getOwnerType();
    }

    /**
     * The constant is on the left of equals, so a null owner type yields false instead of
     * throwing.
     */
    public boolean isHealthManagerOwned() {
        return MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER.equals(getOwnerType());
    }

    public MAINTENANCEDATAMODEL$TaskProgress getTaskProgress() {
        return getProto().getTaskProgress();
    }

    public long getSubmissionTimeMs() {
        return getTaskDescriptor().getSubmissionTimeMs();
    }

    public long getBeginTimestampMs() {
        return getTaskProgress().getBeginTimestampMs();
    }

    public long getLastUpdateTimestampMs() {
        return getProto().getLastUpdateTimestampMs();
    }

    public long getEndTimestampMs() {
        return getTaskProgress().getEndTimestampMs();
    }

    public long getTotalRuntimeMs() {
        // Starts from the stored time of earlier completed runs, then adjusts it according to the
        // current state.
        long millis = getTaskProgress().getTotalTimeOfCompletedRunsMs();
        // For an active task (neither pending nor terminal), adds the difference between the
        // TimeSync.getMicros reading and the current run's begin timestamp.
        if (isStarted()) {
            assert getBeginTimestampMs() > 0;
            millis += TimeSync.getMicros() - getBeginTimestampMs();
        } else if (isTerminated() && millis == 0) {
            assert getBeginTimestampMs() <= getEndTimestampMs();
            millis = getEndTimestampMs() - getBeginTimestampMs();
        }
        return millis;
    }

    public long getNewFileWithErrorCount() {
        // Reads through the OrBuilder view of the file progress; unset progress reads as zero.
        return getTaskProgress().getFileProgressOrBuilder().getNewFileWithErrorCount();
    }

    public MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason getLatestSchedulingReason() {
        // protobuf returns the default instance for unset fields
        return getProto().hasLatestSchedulingReason() ? getProto().getLatestSchedulingReason() : null;
    }

    public boolean isPending() {
        return isPendingState(getTaskState());
    }

    public boolean hasRunningService() {
        // Checks only whether the uuid string is non-empty; the value itself is not examined.
        return !getRunningAtServiceUuid().isEmpty();
    }

    public boolean isStarted() {
        // Started means any state outside both the pending and the terminal sets, so states such
        // as RUNNING, PREEMPTING and CANCELING count as started.
        return isActiveState(getTaskState());
    }

    public boolean isCancelable() {
        return isCancelableState(getTaskState());
    }

    public boolean isStalled() {
        // Needs a non-terminated task, at least one operation in flight, and at least as many
        // long-running operations as in-flight ones. E.g. 3 in flight with 3 long-running is
        // stalled, 3 with 2 is not, and 0 in flight never is.
        return !isTerminated() && getTaskProgress().getOperationsInFlightCount() > 0
                && getTaskProgress().getCurrentLongRunningOperationsCount() >=
                getTaskProgress().getOperationsInFlightCount();
    }

    public boolean isQueued() {
        return getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.QUEUED;
    }

    public boolean isScheduled() {
        return getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED;
    }

    public boolean isPreempting() {
        return getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.PREEMPTING;
    }

    public boolean isCanceling() {
        return getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELING;
    }

    public boolean isCanceled() {
        return getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED;
    }

    public boolean isFinished() {
        // True for FINISHED and also for FAILED, because it checks COMPLETED_STATES.
        return isFinishedState(getTaskState());
    }

    /**
     * Whether the given sub task of this task no longer holds this task back: it is terminated
     * (finished, failed or canceled).
     */
    public boolean isCompletedSubTask(MaintenanceTask subTask) {
        // Only the sub task's own state is read; the state of this task plays no part.
        return subTask.isTerminated();
    }

    public boolean isTerminated() {
        return isTerminalState(getTaskState());
    }

    public boolean isDispatched() {
        // True for SCHEDULED or RUNNING.
        return isDispatchedState(getTaskState());
    }

    /**
     * @return task descriptor of this task
     */
    public MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor() {
        // All descriptor-based accessors go through this method, so getProto in the subclass
        // controls every read.
        return getProto().getTaskDescriptor();
    }

    /**
     * The source of every state read. The OrBuilder return type lets a subclass return either a
     * built message or a builder.
     */
    public abstract MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder getProto();

    /**
     * @return serialized size of this task in bytes
     */
    public abstract int getSerializedSize();

    public abstract void dumpTo(MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder response);

    /**
     * Sort maintenance tasks by key
     */
    @Override
    public int compareTo(Object t) {
        // Casts without checking the type, so comparing with anything other than a MaintenanceTask
        // throws ClassCastException. The order itself comes from TaskId.compareComponents.
        return compareKeys((MaintenanceTask) t);
    }

    /**
     * Compares the keys of two maintenance tasks.
     */
    public int compareKeys(MaintenanceTask other) {
        return key.compareComponents(other.getKey());
    }

    /**
     * Compares if two tasks are the same only by their task id.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        // Any MaintenanceTask subclass matches as long as the keys are equal, which keeps equals
        // consistent with the key-based hashCode.
        return (obj instanceof MaintenanceTask)
            && key.equals(((MaintenanceTask) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // Builds text such as "key - COPY_FILES(RUNNING)", with " - 5" appended when priority 5 is
        // explicitly set.
        String buf = key +
            " - " + getTaskType() +
            "(" + getTaskState() + ")";
        // hasTaskPriority separates an explicit priority from the default zero, so an unset
        // priority is left out of the text.
        if (getTaskDescriptor().hasTaskPriority()) {
            buf = buf + " - " + getTaskPriority();
        }
        return buf;
    }

    public boolean differsInTypeFrom(MaintenanceTask other) {
        // These asserts state the caller's contract: the tasks are distinct, this one is not
        // started, the other is started, and both have the same target. They run only when Java
        // assertions are enabled.
        assert !equals(other);
        assert !isStarted() && other.isStarted();
        assert getTargetId().equals(other.getTargetId());
        // Both flags test for COPY_FILES, and the exclusive or is true when exactly one of the two
        // tasks is COPY_FILES.
        boolean oldNotMetaTask = getTaskType() == MAINTENANCEDATAMODEL$TaskType.COPY_FILES;
        boolean newNotMetaTask = other.getTaskType() == MAINTENANCEDATAMODEL$TaskType.COPY_FILES;
        boolean typeDiffers1 = oldNotMetaTask ^ newNotMetaTask;

        // The same test for ANALYZE_VOLUME. E.g. ANALYZE_VOLUME against COPY_FILES sets both flags
        // and returns true, while SCRUB_VOLUME against UPDATE_VOLUME sets neither and returns
        // false.
        boolean oldEnforceVolumePlacement = getTaskType() == MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME;
        boolean newEnforceVolumePlacement = other.getTaskType() == MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME;
        boolean typeDiffers2 = oldEnforceVolumePlacement ^ newEnforceVolumePlacement;

        return typeDiffers1 || typeDiffers2;
    }

    /** Returns the target of the provided task. This is - for
     * example - either device/devices, volume, or a custom string.
     */
    public static String describeTarget(MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder task) {
        // The generator check runs before the switch, so a type that also appears in a switch case
        // still gets METATASK_PREFIX whenever TaskGenerators supports it.
        if (TaskGenerators.isSupported(task.getTaskDescriptor().getTaskType())) {
            // Metatasks don't have a target.
            return METATASK_PREFIX;
        }
        // Each remaining case takes its target from the restrict-to devices, the restrict-to
        // volumes or a service uuid in the settings. The count asserts run only when assertions
        // are enabled; with them off, the first list entry is used and an empty list throws on the
        // index lookup.
        switch (task.getTaskDescriptor().getTaskType()) {
            case OBSOLETE_REMOVE_DEVICE:
            case ANALYZE_VOLUMES:
            case CATCH_UP:
            case CHECK_FILES_IN_VOLUMES:
            case CLEANUP:
            case COPY_FILES_BATCH:
            case DRAIN_DEVICE:
            case ENFORCE_FILE_PLACEMENT:
            case ENFORCE_PLACEMENT:
            case ERASE_VOLUMES:
            case ERASE_SNAPSHOTS:
            case REACCOUNT_VOLUMES:
            case REGENERATE_DEVICE:
            case RETENTION_CLEANUP_VOLUMES:
            case SCRUB:
            case UPDATE_VOLUMES:
                // These types are expected to be caught by the metatask check above; if one
                // reaches this case, it throws.
                throw new UnsupportedOperationException(
                        task.getTaskDescriptor().getTaskType() + " is supposed to be a metatask.");
            case DRAIN_METADATA_DEVICE:
            case DRAIN_REGISTRY_DEVICE:
            case ENFORCE_VOLUME_PLACEMENT:
            case REBALANCE_METADATA_DEVICES:
            case ENFORCE_REGISTRY_PLACEMENT:
            case REBALANCE_DATA_DEVICES:
            case REGENERATE_METADATA_DEVICE:
            case REGENERATE_REGISTRY_DEVICE:
                // These device and placement types all share one fixed target string instead of a
                // per-device address.
                return "registry:";
            case CLEANUP_DATA_DEVICE:
            case REBALANCE_DATA_DEVICE:
                // The single device id becomes an RPC target through ConfigHelper as a data
                // device. The metadata and registry cases below differ only in the device type
                // they pass.
                assert task.getTaskDescriptor().getRestrictToDevicesCount() == 1
                        : "Ambiguous task target.";
                return new ConfigHelper(
                    task.getTaskDescriptor().getRestrictToDevices(0), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE).getRpcTarget();
            case CATCH_UP_METADATA_DEVICE:
            case CLEANUP_METADATA_DEVICE:
                assert task.getTaskDescriptor().getRestrictToDevicesCount() == 1
                        : "Ambiguous task target.";
                return new ConfigHelper(
                    task.getTaskDescriptor().getRestrictToDevices(0), DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE).getRpcTarget();
            case ANALYZE_VOLUME:
            case CATCH_UP_DATA_DEVICE:
            case CHECK_FILES_IN_VOLUME:
            case CLEANUP_VOLUME:
            case COPY_FILES:
            case DRAIN_DATA_DEVICE:
            case ENFORCE_VOLUME_FILE_PLACEMENT:
            case ERASE_VOLUME:
            case ERASE_SNAPSHOT:
            case REACCOUNT_VOLUME:
            case REGENERATE_DATA_DEVICE:
            case RETENTION_CLEANUP_VOLUME:
            case SCRUB_VOLUME:
            case UPDATE_VOLUME:
                // Volume-scoped types address the first restricted volume through
                // MaintenanceEndpoint.
                assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1
                        : "Ambiguous task target.";
                return new MaintenanceEndpoint(
                    task.getTaskDescriptor().getRestrictToVolumes(0)).getAddress();
            case DELETE_FILES_IN_VOLUME:
                // Besides a single non-empty volume, the delete-files settings must hold an
                // absolute directory path; e.g. "/tmp" passes, while "tmp" trips the last assert.
                assert task.getTaskDescriptor().getRestrictToVolumesList().size() == 1;
                assert !Strings.isNullOrEmpty(task.getTaskDescriptor().getRestrictToVolumes(0))
                        : "Delete files task requires volume uuid.";
                assert !Strings.isNullOrEmpty(
                        task.getTaskDescriptor().getDeleteFilesSettings().getDirectoryPath())
                        : "Delete files task requires target directory.";
                assert task.getTaskDescriptor()
                        .getDeleteFilesSettings()
                        .getDirectoryPath()
                        .startsWith("/") : "Directory path must be absolute path.";
                return new MaintenanceEndpoint(
                    task.getTaskDescriptor().getRestrictToVolumes(0)).getAddress();
            case CLEANUP_REGISTRY_DEVICE:
                assert task.getTaskDescriptor().getRestrictToDevicesCount() == 1 : "Ambiguous task target.";
                return new ConfigHelper(task.getTaskDescriptor().getRestrictToDevices(0), DIRTYPES$ServiceOrDeviceType.DIR_DEVICE).getRpcTarget();
            case FSTRIM_DEVICE:
                assert task.getTaskDescriptor().getRestrictToDevicesCount() == 1 : "Ambiguous task target.";
                // The device type comes from the fstrim settings instead of being fixed by the
                // case, so the same type can target different kinds of device.
                assert task.getTaskDescriptor().getFstrimSettings().hasDeviceType() : "Missing device type.";
                return new ConfigHelper(task.getTaskDescriptor().getRestrictToDevices(0), task.getTaskDescriptor().getFstrimSettings().getDeviceType()).getRpcTarget();
            case MAKE_DEVICE:
                // Targets the service uuid named in the make-device settings instead of any
                // restrict list.
                return new ServiceUuid(task.getTaskDescriptor().getMakeDeviceSettings().getServiceUuid()).getRpcTarget();
            case RELEASE_ROLLOUT:
                return new ServiceUuid(task.getTaskDescriptor().getReleaseRolloutSettings()
                                                          .getServiceUuid()).getRpcTarget();
            default:
                // Any type not listed in the switch throws here, including enum values added
                // later.
                throw new UnsupportedOperationException("Unknown task type '"
                        + task.getTaskDescriptor().getTaskType() + "' requested.");
        }
    }

    /**
     * Cancelable means neither terminal nor already CANCELING; e.g. QUEUED and RUNNING are
     * cancelable, while CANCELED and CANCELING are not.
     */
    public static boolean isCancelableState(MAINTENANCEDATAMODEL$TaskState$State state) {
        // Canceled: Already in target state.
        // Finished: Task has finished.
        // failed: Task has failed.
        // Canceling: Task is in the process of transitioning into wanted state.
        return !isTerminalState(state) && state != MAINTENANCEDATAMODEL$TaskState$State.CANCELING;
    }

    public static boolean isTerminalState(MAINTENANCEDATAMODEL$TaskState$State state) {
        return TERMINAL_STATES.contains(state);
    }

    public static boolean isPendingState(MAINTENANCEDATAMODEL$TaskState$State state) {
        return PENDING_STATES.contains(state);
    }

    public static boolean isDispatchedState(MAINTENANCEDATAMODEL$TaskState$State state) {
        return DISPATCHED_STATES.contains(state);
    }

    public static boolean isActiveState(MAINTENANCEDATAMODEL$TaskState$State state) {
        // Active is everything outside the pending and terminal sets combined, so QUEUED and
        // SCHEDULED are never active.
        return !isTerminalState(state) && !isPendingState(state);
    }

    /**
     * Private; instances reach this check through isFinished.
     */
    private static boolean isFinishedState(MAINTENANCEDATAMODEL$TaskState$State state) {
        return COMPLETED_STATES.contains(state);
    }

}
