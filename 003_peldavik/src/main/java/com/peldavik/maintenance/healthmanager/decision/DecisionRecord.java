/*
 * Pairs a committed HealthDecision with its epoch-millisecond time and turns it into a status-page
 * row. toRow walks the decision's scheduled tasks, device decisions and snapshot deletions in that
 * order, building one action text and one cause text per item.
 */
package com.peldavik.maintenance.healthmanager.decision;

import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.server.healthmanager.decision.SnapshotDeletion;
import com.peldavik.util.IsoTimestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A decision the health manager committed, with the time it was taken.
 */
public class DecisionRecord {
    private final long timestampMs;
    private final HealthDecision decision;

    public DecisionRecord(long timestampMs, HealthDecision decision) {
        this.timestampMs = timestampMs;
        this.decision = decision;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public HealthDecision getDecision() {
        return decision;
    }

    /** The row the status page shows: policy, time, action and cause. */
    public List<String> toRow() {
        // The actions and causes lists grow in step, so the n-th action and the n-th cause
        // describe the same item.
        List<String> actions = new ArrayList<>();
        List<String> causes = new ArrayList<>();
        for (ScheduledTask task : decision.getScheduledTasks()) {
            actions.add("Start " + task.getTaskDescriptor().getTaskType());
            causes.add(task.getAuditDetails());
        }
        for (DeviceDecision device : decision.getDeviceDecisions()) {
            // A device decision without a new status reads only "Update device 7"; with one, e.g.
            // ONLINE, it reads "Update device 7 to ONLINE".
            actions.add("Update device " + device.getDeviceId()
                    + (device.hasNewStatus() ? " to " + device.getNewStatus() : ""));
            causes.add(device.getAuditDetails());
        }
        for (SnapshotDeletion deletion : decision.getSnapshotDeletions()) {
            actions.add("Delete snapshot " + deletion.getSnapshotName() + " of " + deletion.getVolumeUuid());
            causes.add(deletion.getAuditDetails());
        }
        // The result is a fixed-size list of four cells, and an empty decision gives empty action
        // and cause cells; one FSTRIM task plus one device update gives "Start FSTRIM; Update
        // device 7 to ONLINE".
        return Arrays.asList(decision.getPolicyName(), IsoTimestamp.getIsoTimestamp(timestampMs),
                String.join("; ", actions), String.join("; ", causes));
    }

    @Override
    public String toString() {
        return timestampMs + " " + decision;
    }
}
