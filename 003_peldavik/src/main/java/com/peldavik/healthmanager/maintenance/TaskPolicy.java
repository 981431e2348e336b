/*
 * This policy adds at most one system health reason. addHealthReasons passes the tasks of every
 * device and volume through collectFailed, which gathers the keys of FAILED tasks owned by the
 * health manager, and the single reason lists all of them.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Reports the maintenance tasks the health manager started that failed: their devices and volumes
 * are left as they were, so an operator has to look at them.
 */
public class TaskPolicy extends HealthPolicyTask {
    private static final String NAME = "Task";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void addHealthReasons(Collection<AbstractDevice> devices, Collection<Volume> volumes,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
        // The TreeSet drops duplicate keys and keeps them sorted, so the same failures produce the
        // same reason text each round.
        SortedSet<String> failed = new TreeSet<>();
        for (AbstractDevice device : devices) {
            collectFailed(device.getTasks(), failed);
        }
        for (Volume volume : volumes) {
            collectFailed(volume.getTasks(), failed);
        }
        if (!failed.isEmpty()) {
            status.addSystemHealthReason(String.format(
                    "Maintenance tasks started by the health manager failed. Please check them. %s", failed));
        }
    }

    static void collectFailed(Collection<MaintenanceTask> tasks, SortedSet<String> failed) {
        for (MaintenanceTask task : tasks) {
            // Tasks with another owner, or in any state but FAILED, are ignored.
            if (task.isHealthManagerOwned()
                    && task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED) {
                failed.add(task.getKey().toString());
            }
        }
    }
}
