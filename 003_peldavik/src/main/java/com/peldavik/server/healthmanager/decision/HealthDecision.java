/*
 * Collects what one health policy decided in one round: tasks to schedule, device decisions and
 * snapshot deletions, under the policy's name. The three public constructors each fill one or two
 * of these and leave the rest empty. All of them go through the private constructor, which copies
 * each collection into an unmodifiable list, so later changes to the caller's collections are not
 * seen and the getters cannot be used to modify the decision.
 */
package com.peldavik.server.healthmanager.decision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * What one health policy decided in one round: tasks to start, device changes and snapshot
 * deletions. The health manager applies a decision in one transaction.
 */
public class HealthDecision {
    private final String policyName;
    private final Collection<ScheduledTask> scheduledTasks;
    private final Collection<DeviceDecision> deviceDecisions;
    private final Collection<SnapshotDeletion> snapshotDeletions;

    public HealthDecision(String policyName, ScheduledTask... scheduledTasks) {
        this(policyName, Arrays.asList(scheduledTasks), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Passing a null task gives an empty task list; see listOf.
     */
    public HealthDecision(String policyName, ScheduledTask scheduledTask, Collection<DeviceDecision> deviceDecisions) {
        this(policyName, listOf(scheduledTask), deviceDecisions, Collections.emptyList());
    }

    public HealthDecision(String policyName, Collection<SnapshotDeletion> snapshotDeletions, ScheduledTask scheduledTask) {
        this(policyName, listOf(scheduledTask), Collections.emptyList(), snapshotDeletions);
    }

    private HealthDecision(String policyName, Collection<ScheduledTask> scheduledTasks,
            Collection<DeviceDecision> deviceDecisions, Collection<SnapshotDeletion> snapshotDeletions) {
        this.policyName = policyName;
        // Copying before wrapping matters: an unmodifiable view alone would still show later
        // changes made to the caller's collection.
        this.scheduledTasks = Collections.unmodifiableCollection(new ArrayList<>(scheduledTasks));
        this.deviceDecisions = Collections.unmodifiableCollection(new ArrayList<>(deviceDecisions));
        this.snapshotDeletions = Collections.unmodifiableCollection(new ArrayList<>(snapshotDeletions));
    }

    /** A decision without a task passes null. */
    private static Collection<ScheduledTask> listOf(ScheduledTask scheduledTask) {
        return scheduledTask == null ? Collections.emptyList() : Collections.singletonList(scheduledTask);
    }

    public String getPolicyName() {
        return policyName;
    }

    public Collection<ScheduledTask> getScheduledTasks() {
        return scheduledTasks;
    }

    public Collection<DeviceDecision> getDeviceDecisions() {
        return deviceDecisions;
    }

    public Collection<SnapshotDeletion> getSnapshotDeletions() {
        return snapshotDeletions;
    }

    @Override
    public String toString() {
        // The snapshot part is printed only when there are deletions; tasks and devices are always
        // printed, even when empty.
        return policyName + ": tasks " + scheduledTasks + ", devices " + deviceDecisions
                + (snapshotDeletions.isEmpty() ? "" : ", snapshot deletions " + snapshotDeletions);
    }
}
