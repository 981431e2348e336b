/*
 * Keeps a maintenance task's state as a stored protobuf message (`defaultState`) plus a builder
 * that holds pending edits. The builder is created only when something changes:
 * `ensureStateBuilder` copies the stored state the first time, and later edits go to that copy.
 * `getProto` and `dumpTo` show the pending builder when it exists, and `buildState` stamps it into
 * a new persisted version. The lifecycle methods move the task between QUEUED, SCHEDULED, RUNNING,
 * CANCELING, PREEMPTING and the terminal states, adding each run's elapsed time to the progress
 * total. Most of them return a `TaskStateChange` for an attached task and null for a detached
 * metatask or a no-op.
 */
package com.peldavik.registry.database.maintenance;

import com.google.common.base.Strings;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.peldavik.foundation.TimeSync;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.maintenance.TaskId;
import com.peldavik.maintenance.report.TaskTypeResolver;
import com.peldavik.proto.MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Maintenance task backed by a persisted task state.
 */
public class MaintenanceTask extends com.peldavik.d.model.MaintenanceTask implements TaskEntity {
    /**
     * Stored state, never modified here; it is the base that `ensureStateBuilder` copies and the
     * only source for `getSerializedSize`.
     */
    private final MAINTENANCEDATAMODEL$PersistentTaskState defaultState;
    /**
     * Null while there are no pending edits; `hasStateBuilder` and `getProto` both depend on this.
     */
    private MAINTENANCEDATAMODEL$PersistentTaskState$Builder stateBuilder;

    /**
     * Starts with no builder, so the task shows `defaultState` until its first mutation.
     */
    public MaintenanceTask(TaskId key, MAINTENANCEDATAMODEL$PersistentTaskState defaultState) {
        super(key);
        this.defaultState = defaultState;
    }

    public static MaintenanceTask create(
            TaskId key,
            MAINTENANCEDATAMODEL$TaskDescriptor$Builder taskDescriptorBuilder,
            MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType ownerType) {
        assert key.isValid();

        // These duplicate checks are assertions, so they run only when the JVM has assertions
        // enabled.
        checkNoDuplicateTargets(taskDescriptorBuilder.getRestrictToDevicesList());
        checkNoDuplicateTargets(taskDescriptorBuilder.getRestrictToVolumesList());
        // Writes the id and submission time into the caller's own builder.
        taskDescriptorBuilder
                .setTaskId(key.toString())
                .setSubmissionTimeMs(TimeSync.getMicros());

        // Passing a Builder selects the protected constructor, so the new task is fully pending
        // with a default stored state. Its first `buildState` therefore gives version 0 + 1 = 1.
        MaintenanceTask task = new MaintenanceTask(key,
                MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                        .setTaskDescriptor(taskDescriptorBuilder)
                        .setOwnerType(ownerType)
                        .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.QUEUED));
        assert task.hasStateBuilder() :
                "NoOp task: " + task;
        return task;
    }

    /**
     * The sub-task takes its priority and owner type from the super task, which must be detached
     * (a metatask).
     */
    public static MaintenanceTask createSubTask(MaintenanceTask superTask, TaskId key,
                                                MAINTENANCEDATAMODEL$TaskDescriptor$Builder taskDescriptorBuilder) {
        assert superTask.isDetached();

        taskDescriptorBuilder
                .setTaskId(key.toString())
                .setSubmissionTimeMs(TimeSync.getMicros())
                .setTaskPriority(superTask.getTaskPriority());

        MaintenanceTask subTask = new MaintenanceTask(key,
                MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                        .setTaskDescriptor(taskDescriptorBuilder)
                        .setOwnerType(superTask.getOwnerType())
                        .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.QUEUED));
        // The sub-task is already QUEUED here, as `addSubTask` asserts. This registers its id with
        // the super task and raises the super task's queued count.
        superTask.addSubTask(subTask);

        assert subTask.hasStateBuilder() :
                "NoOp task: " + subTask;
        return subTask;
    }

    /**
     * Creates a new task from a state builder.
     */
    protected MaintenanceTask(TaskId key,
                            MAINTENANCEDATAMODEL$PersistentTaskState$Builder stateBuilder) {
        super(key);
        // With the default instance as stored state, `getSerializedSize` reports the empty
        // message's size until the task is reloaded from storage.
        this.defaultState = MAINTENANCEDATAMODEL$PersistentTaskState.getDefaultInstance();

        this.stateBuilder = stateBuilder;
    }

    /**
     * Serialized size of the stored state, ignoring pending changes.
     */
    @Override
    public int getSerializedSize() {
        // Measures the stored state only, so edits still in the builder are not counted.
        return this.defaultState.getSerializedSize();
    }

    @Override
    public void dumpTo(MAINTENANCEAPI$DumpPersistentTaskStatesResponse$Builder responseBuilder) {
        // Dumps include unsaved edits whenever a builder exists.
        if (stateBuilder == null) {
            responseBuilder.addPersistentTaskState(defaultState);
        } else {
            responseBuilder.addPersistentTaskState(stateBuilder);
        }
    }

    void setSchedulingReason(
            MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason schedulingReason) {
        // Returns early when the reason is unchanged, so setting the same value creates no builder
        // and leaves the task without pending edits.
        if (schedulingReason == getLatestSchedulingReason()) {
            return;
        }
        ensureStateBuilder().setLatestSchedulingReason(schedulingReason);
    }

    String getIdString() {
        return key.toString();
    }

    public void setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType ownerType) {
        if (ownerType == getOwnerType()) {
            return;
        }
        ensureStateBuilder().setOwnerType(ownerType);
    }

    public TaskStateChange markScheduled() {
        // Only valid from QUEUED.
        assert isQueued() : "Task is not queued: " + getProto();

        ensureStateBuilder();

        // The change is built while the builder still holds the queued state; the builder is
        // rewritten only afterwards.
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED);

        // Scheduling consumes the pending scheduling reason and any earlier error message.
        stateBuilder
                .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED)
                .clearLatestSchedulingReason();

        stateBuilder.getTaskProgressBuilder().clearErrorMessage();

        return stateChange;
    }

    protected TaskStateChange markRunning() {
        assert !isDetached() : "Task is metatask: " + this;
        assert isScheduled() : "Task is not scheduled: " + this;
        ensureStateBuilder();

        TaskStateChange stateChange = new TaskStateChange(stateBuilder,
                MAINTENANCEDATAMODEL$TaskState$State.RUNNING);

        // The begin timestamp is overwritten at every start. Earlier runs survive only in
        // totalTimeOfCompletedRuns.
        stateBuilder.setTaskState(MAINTENANCEDATAMODEL$TaskState$State.RUNNING);
        stateBuilder.getTaskProgressBuilder()
                .setBeginTimestampMs(TimeSync.getMicros())
                .clearErrorMessage();

        return stateChange;
    }

    protected void setRunningAtServiceUuid(String runningAtServiceUuid) {
        assert isStarted() : "task is not running " + this;
        assert !Strings.isNullOrEmpty(runningAtServiceUuid) :
                "Not a valid running at service UUID.";
        assert !isDetached() : this;

        // An equal UUID leaves the task untouched, with no builder created.
        if (runningAtServiceUuid.equals(getRunningAtServiceUuid())) {
            return;
        }

        ensureStateBuilder().setRunningAtServiceUuid(runningAtServiceUuid);
    }

    public TaskStateChange cancelOrPreempt(MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason
                                            schedulingReason,
                                    boolean force) {
        // A terminated task is canceled only if it FAILED or its type allows cancel after
        // termination, and only when `force` is false; otherwise the call returns null.
        if (isTerminated()) {
            if ((getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED
                    || TaskTypeResolver.isCancelableAfterTermination(this))
                    && !force) {
                return markCanceled(schedulingReason);
            }
            return null;
        } else if ((isDetached() && !hasSubTasks()) || (isPending() ||
                (isStarted() && !hasRunningService()))) {
            if (force) {
                return preempt();
            }
            return markCanceled(schedulingReason);
        } else {
            return force
                    ? transitionTo(MAINTENANCEDATAMODEL$TaskState$State.PREEMPTING,
                    schedulingReason)
                    : transitionTo(MAINTENANCEDATAMODEL$TaskState$State.CANCELING,
                    schedulingReason);
        }
    }

    TaskStateChange transitionTo(MAINTENANCEDATAMODEL$TaskState$State state,
                                 MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason
                                         schedulingReason) {
        // Accepts only the two intermediate states. It requires a live service and returns null if
        // the task is already in the target state.
        assert state == MAINTENANCEDATAMODEL$TaskState$State.PREEMPTING ||
                state == MAINTENANCEDATAMODEL$TaskState$State.CANCELING : "Unexpected: " + state;
        assert !isTerminated() : "task was already terminated: " + getProto();
        assert hasRunningService() : "task was never properly scheduled: " + getProto();

        if (state == getTaskState()) {
            return null;
        }

        ensureStateBuilder();
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, state);
        stateBuilder
                .setTaskState(state)
                .setLatestSchedulingReason(schedulingReason);
        return stateChange;
    }

    /**
     * Marking a task as canceled requires to also unmark it as running.
     */
    public TaskStateChange markCanceled(MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason
                                         schedulingReason) {
        // Canceling twice is a no-op returning null.
        if (getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED) {
            return null;
        }

        ensureStateBuilder();
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, MAINTENANCEDATAMODEL$TaskState$State.CANCELED);

        long now = TimeSync.getMicros();
        // A started task adds its current run to the total, with a negative difference clamped to
        // 0. For example, total 500, begin 1000 and now 1300 give 800.
        if (isStarted()) {
            assert getBeginTimestampMs() > 0;
            assert now >= getBeginTimestampMs();
            long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                    Math.max(0, now - getBeginTimestampMs());
            stateBuilder.getTaskProgressBuilder().setTotalTimeOfCompletedRunsMs(
                    totalTimeOfCompletedRunsMs);
        } else if (getBeginTimestampMs() == 0) {
            stateBuilder.getTaskProgressBuilder().setBeginTimestampMs(now);
        }

        stateBuilder.setTaskState(MAINTENANCEDATAMODEL$TaskState$State.CANCELED)
                .clearRunningAtServiceUuid();
        stateBuilder.getTaskProgressBuilder()
                .setEndTimestampMs(now)
                .clearErrorMessage();
        // A null reason keeps the previously recorded scheduling reason.
        if (schedulingReason != null) {
            stateBuilder.setLatestSchedulingReason(schedulingReason);
        }

        return stateChange;
    }

    /**
     * Sets a running task back to {@link MAINTENANCEDATAMODEL$TaskState$State#SCHEDULED}.
     */
    protected TaskStateChange resetToScheduled() {
        assert isStarted() : "only running tasks may be reset " + getProto();

        ensureStateBuilder();
        TaskStateChange taskStateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED);
        assert getBeginTimestampMs() > 0;
        assert TimeSync.getMicros() >= getBeginTimestampMs();
        // Adds the elapsed run time to the total and clears the end timestamp. The begin timestamp
        // stays until the next `markRunning` overwrites it.
        long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                Math.max(0, TimeSync.getMicros() - getBeginTimestampMs());
        stateBuilder.getTaskProgressBuilder()
                .setTotalTimeOfCompletedRunsMs(totalTimeOfCompletedRunsMs)
                .clearErrorMessage()
                .clearEndTimestampMs();
        stateBuilder.setTaskState(MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED)
                .clearRunningAtServiceUuid();

        return taskStateChange;
    }

    public TaskStateChange preempt() {
        // A task that is already queued needs no preemption, so the call returns null without
        // creating a builder.
        if (isQueued()) {
            return null;
        }
        ensureStateBuilder();
        final TaskStateChange stateChange;
        if (isDetached()) {
            stateChange = null;
            // Metatasks are marked with a placeholder service UUID.
            stateBuilder.setRunningAtServiceUuid("metatask:");
        } else {
            // An attached task loses its service UUID, so `StartTaskHandler.matches` can pick it
            // up again once it is rescheduled.
            stateChange = new TaskStateChange(stateBuilder, false);
            stateBuilder.clearRunningAtServiceUuid();
        }

        // Only a started task has a run to add; a SCHEDULED task contributes no time.
        if (isStarted()) {
            assert getBeginTimestampMs() > 0;
            assert TimeSync.getMicros() >= getBeginTimestampMs();
            long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                    Math.max(0, TimeSync.getMicros() - getBeginTimestampMs());
            stateBuilder.getTaskProgressBuilder().setTotalTimeOfCompletedRunsMs(
                    totalTimeOfCompletedRunsMs);
        }

        // Each preemption returns the task to QUEUED and raises the counter by one, for example
        // from 2 to 3.
        stateBuilder.setTaskState(MAINTENANCEDATAMODEL$TaskState$State.QUEUED)
                .setPreemptionCount(stateBuilder.getPreemptionCount() + 1);

        stateBuilder.getTaskProgressBuilder()
                .clearErrorMessage()
                .clearEndTimestampMs();

        return stateChange;
    }

    public TaskStateChange retry() {
        // Retry restarts from scratch: progress, continuation cursor, preemption count and the
        // descriptor's sub-task ids are all cleared, so a retried metatask no longer lists its old
        // sub-tasks.
        assert isTerminated() : "Only terminated tasks may be retried.";

        ensureStateBuilder();

        TaskStateChange stateChange = isDetached() ? null :
                new TaskStateChange(stateBuilder, true);
        stateBuilder
                .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.QUEUED)
                .clearRunningAtServiceUuid()
                .clearTaskProgress()
                .clearContinuationCursor()
                .clearPreemptionCount();
        stateBuilder.getTaskDescriptorBuilder()
                .clearSubTaskId();
        return stateChange;
    }

    /**
     * Clears the running service UUID if one is set.
     */
    protected void clearRunningUuidIfScheduled() {
        // Without a running service there is nothing to clear, and no builder is created.
        if (!hasRunningService()) {
            return;
        }
        ensureStateBuilder().clearRunningAtServiceUuid();
    }

    public TaskStateChange applyState(MAINTENANCEDATAMODEL$TaskState taskState) {
        // A report with the same progress and state is ignored, returning null.
        if (getTaskProgress().equals(taskState.getProgress()) &&
                getTaskState().equals(taskState.getTaskState())) {
            return null;
        }

        ensureStateBuilder();
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, taskState);
        // When a started task reports a state that `isActiveState` rejects, the run is closed out.
        // Begin falls back to the stored begin time and end falls back to now, and the run length
        // is added to the stored total. For example, total 200, reported begin 1000 and end 1600
        // give 800.
        if (isStarted() && !isActiveState(taskState.getTaskState())) {
            long beginMs = taskState.getProgress().getBeginTimestampMs() > 0
                    ? taskState.getProgress().getBeginTimestampMs() : getBeginTimestampMs();
            long endMs = taskState.getProgress().getEndTimestampMs() > 0
                    ? taskState.getProgress().getEndTimestampMs() : TimeSync.getMicros();
            assert beginMs > 0 : getProto() + " + " + taskState;
            assert endMs >= beginMs : getProto() + " + " + taskState;
            long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                    Math.max(0, endMs - beginMs);
            stateBuilder.setTaskProgress(taskState.getProgress().toBuilder()
                    .setTotalTimeOfCompletedRunsMs(totalTimeOfCompletedRunsMs));
        } else {
            // In every other case the reported progress replaces the stored progress wholesale,
            // including its total.
            stateBuilder.setTaskProgress(taskState.getProgress());
        }
        stateBuilder
                .setTaskState(taskState.getTaskState())
                .setContinuationCursor(taskState.getContinuationCursor());
        return stateChange;
    }

    /**
     * Applies a {@link TaskStateChange} to this task's state. Null or empty changes are ignored.
     *
     * @param stateChange The change to the task.
     */
    public void dispatchTransition(TaskStateChange stateChange) {
        if (stateChange == null || stateChange.isEmpty()) {
            return;
        }

        // A change must belong to this task's descriptor, as `matches` decides.
        assert stateChange.matches(getTaskDescriptor()) :
                stateChange + " - " + getTaskDescriptor();

        stateChange.applyTo(ensureStateBuilder());
    }

    void addSubTask(MaintenanceTask subTask) {
        assert subTask.isQueued() : subTask;
        // Each sub-task id may appear only once; the queued counter is read from the current view,
        // which includes any pending edits.
        assert !getSubTaskIdList().contains(subTask.getIdString());

        ensureStateBuilder().getTaskDescriptorBuilder().addSubTaskId(subTask.getIdString());
        stateBuilder.getTaskProgressBuilder()
                .getSuperTaskProgressBuilder()
                .setSubTaskQueued(getTaskProgress().getSuperTaskProgress().getSubTaskQueued() + 1);
    }

    public void completeMetatask() {
        // Finishes a childless, queued metatask directly, with begin = end = now and no
        // `TaskStateChange`.
        assert isQueued();
        assert !hasSubTasks();
        assert isDetached();
        long now = TimeSync.getMicros();
        ensureStateBuilder().setTaskState(MAINTENANCEDATAMODEL$TaskState$State.FINISHED)
                .getTaskProgressBuilder()
                .setBeginTimestampMs(now)
                .setEndTimestampMs(now)
                .clearErrorMessage();
    }

    /**
     * Mark a task as finished.
     * @return a statechange, or null if the task was terminated before or is a metatask.
     */
    public TaskStateChange markFinished() {
        // Any terminated task (finished, failed or canceled) is left as is, and the call returns
        // null.
        if (isTerminated()) {
            return null;
        }
        ensureStateBuilder();
        long now = TimeSync.getMicros();
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, MAINTENANCEDATAMODEL$TaskState$State.FINISHED);
        stateBuilder.setTaskState(MAINTENANCEDATAMODEL$TaskState$State.FINISHED)
                .clearRunningAtServiceUuid();
        // A task that never began records a zero-length run; otherwise the time since begin is
        // added to the total.
        if (getBeginTimestampMs() == 0) {
            stateBuilder.getTaskProgressBuilder().setBeginTimestampMs(now);
        } else {
            assert now >= getBeginTimestampMs();
            long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                    Math.max(0, now - getBeginTimestampMs());
            stateBuilder.getTaskProgressBuilder().setTotalTimeOfCompletedRunsMs(
                    totalTimeOfCompletedRunsMs);
        }

        stateBuilder.getTaskProgressBuilder()
                .setEndTimestampMs(now)
                .clearErrorMessage();

        return stateChange;
    }

    /**
     * Marks a task as failed, unless the task was already marked as failed with the same
     * error message.
     * Requires an error message.
     */
    public TaskStateChange markFailed(String errorMessage) {
        // Repeating a failure with the same message returns null; a different message records the
        // failure again with a new end time.
        if (getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED &&
                getTaskProgress().getErrorMessage().equals(errorMessage)) {
            return null;
        }

        // The emptiness check runs only after the idempotence check, so the assertion applies only
        // to a new failure.
        assert !Strings.isNullOrEmpty(errorMessage);

        ensureStateBuilder();
        long now = TimeSync.getMicros();
        TaskStateChange stateChange = isDetached() ? null
                : new TaskStateChange(stateBuilder, MAINTENANCEDATAMODEL$TaskState$State.FAILED,
                    errorMessage);
        stateBuilder
                .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.FAILED)
                .clearRunningAtServiceUuid();

        if (getBeginTimestampMs() == 0) {
            stateBuilder.getTaskProgressBuilder().setBeginTimestampMs(now);
        } else {
            assert now >= getBeginTimestampMs();
            long totalTimeOfCompletedRunsMs = getTotalTimeOfCompletedRunsMs() +
                    Math.max(0, now - getBeginTimestampMs());
            stateBuilder.getTaskProgressBuilder().setTotalTimeOfCompletedRunsMs(
                    totalTimeOfCompletedRunsMs);
        }

        stateBuilder.getTaskProgressBuilder()
                .setErrorMessage(errorMessage)
                .setEndTimestampMs(now);
        return stateChange;
    }

    /**
     * Adds the counts of a sub-task's progress (its files, estimates, scrub failures and placed
     * files) to the progress of this metatask.
     */
    public void addSubTaskCounts(MAINTENANCEDATAMODEL$TaskProgress subTask) {
        // Sums the sub-task's four count messages into this task's pending progress, field by
        // field.
        MAINTENANCEDATAMODEL$TaskProgress$Builder progress = ensureStateBuilder().getTaskProgressBuilder();
        addCounts(progress.getFileProgressBuilder(), subTask.getFileProgress());
        addCounts(progress.getCollectedMetricsBuilder(), subTask.getCollectedMetrics());
        addCounts(progress.getScrubProgressBuilder(), subTask.getScrubProgress());
        addCounts(progress.getPlacementProgressBuilder(), subTask.getPlacementProgress());
    }

    /**
     * `getAllFields` returns only populated fields, so fields absent from `counts` keep their sum.
     * Each populated field must hold a Long, or the cast throws `ClassCastException`. For example,
     * sum files = 3 and counts files = 4 give 7.
     */
    private static void addCounts(Message.Builder sum, Message counts) {
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : counts.getAllFields().entrySet()) {
            sum.setField(field.getKey(), (Long) sum.getField(field.getKey()) + (Long) field.getValue());
        }
    }

    public boolean hasStateBuilder() {
        return stateBuilder != null;
    }

    /**
     * Requires pending edits, since `stateBuilder` must be non-null. `getProto()` returns that
     * same builder, so the version is the builder's own plus one, for example 4 to 5. Each call
     * increments the version again.
     */
    MAINTENANCEDATAMODEL$PersistentTaskState buildState() {
        stateBuilder
                .setVersion(getProto().getVersion() + 1)
                        .setLastUpdateTimestampMs(TimeSync.getMicros());
        return stateBuilder.build();
    }

    private MAINTENANCEDATAMODEL$PersistentTaskState$Builder ensureStateBuilder() {
        if (stateBuilder == null) {
            // Copy-on-first-write: later edits go to this builder, and `defaultState` keeps its
            // stored value.
            stateBuilder = defaultState.toBuilder();
        }
        return stateBuilder;
    }

    @Override
    public MAINTENANCEDATAMODEL$PersistentTaskStateOrBuilder getProto() {
        // Readers see pending edits as soon as a builder exists.
        return stateBuilder == null ? defaultState : stateBuilder;
    }

    private long getTotalTimeOfCompletedRunsMs() {
        return getTaskProgress().getTotalTimeOfCompletedRunsMs();
    }

    /**
     * Compares the set size with the list size, so any repeated target fails the assertion, for
     * example [a, b, a] gives 2 versus 3.
     */
    private static void checkNoDuplicateTargets(List targets) {
        assert new HashSet<>(targets).size() == targets.size() : "Task must not contain target " +
                "duplicates";
    }

}
