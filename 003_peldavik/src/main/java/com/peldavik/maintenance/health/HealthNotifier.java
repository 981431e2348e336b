package com.peldavik.maintenance.health;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.healthmanager.DecisionHandler;
import com.peldavik.monitoring.notification.Notifier;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes the health manager's findings known to the administrators as warnings in the registry
 * log.
 */
public class HealthNotifier implements DecisionHandler {
    private final Notifier notifier;

    public HealthNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void handleDefectiveDevices(List<AbstractDevice> devices) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Defective devices are empty now and can be replaced: %s", deviceIds(devices));
    }

    @Override
    public void handleUnavailableDevices(List<AbstractDevice> devices) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Unavailable devices are empty now: %s", deviceIds(devices));
    }

    @Override
    public void handleFailedTasks(Collection<MaintenanceTask> tasks) {
        for (MaintenanceTask task : tasks) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Task %s (%s) ended with %d files it could not handle",
                    task.getKey(), task.getTaskType(), task.getNewFileWithErrorCount());
        }
    }

    @Override
    public void handleDefectiveReports(List<DeviceDecision> reports, HealthDecision decision) {
        for (DeviceDecision report : reports) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Device %d was marked defective by %s: %s", report.getDeviceId(),
                    decision.getPolicyName(), report.getDeviceHealth().getErrorReport());
        }
    }

    static List<Long> deviceIds(Collection<AbstractDevice> devices) {
        List<Long> ids = new ArrayList<>();
        for (AbstractDevice device : devices) {
            ids.add(device.getDeviceId());
        }
        return ids;
    }

    @Override
    public String toString() {
        return "HealthNotifier[" + notifier + "]";
    }
}
