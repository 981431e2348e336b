/*
 * Implements DecisionHandler by turning each callback into a subject and a message; every message
 * is logged as a warning, then handed to the notifier. The device callbacks send one message per
 * call, so an empty list still sends a message listing "[]". Failed tasks and defective reports
 * send one message per element, so an empty collection sends nothing.
 */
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
 * log, and sends them through the notifier.
 */
public class HealthNotifier implements DecisionHandler {
    private final Notifier notifier;

    public HealthNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void handleDefectiveDevices(List<AbstractDevice> devices) {
        // The ids are formatted through the list's toString, e.g. "[3, 7]".
        send("Defective devices", String.format("Defective devices are empty now and can be replaced: %s", deviceIds(devices)));
    }

    @Override
    public void handleUnavailableDevices(List<AbstractDevice> devices) {
        send("Unavailable devices", String.format("Unavailable devices are empty now: %s", deviceIds(devices)));
    }

    @Override
    public void handleFailedTasks(Collection<MaintenanceTask> tasks) {
        // One notification per failed task, naming its key, type and count of files with errors.
        for (MaintenanceTask task : tasks) {
            send("Failed task", String.format("Task %s (%s) ended with %d files it could not handle",
                    task.getKey(), task.getTaskType(), task.getNewFileWithErrorCount()));
        }
    }

    @Override
    public void handleDefectiveReports(List<DeviceDecision> reports, HealthDecision decision) {
        // One notification per device report, each naming the deciding policy.
        for (DeviceDecision report : reports) {
            send("Defective device", String.format("Device %d was marked defective by %s: %s", report.getDeviceId(),
                    decision.getPolicyName(), report.getDeviceHealth().getErrorReport()));
        }
    }

    private void send(String subject, String message) {
        // Logged first, so the warning is recorded even if notify throws.
        Logging.logMessage(Logging.LEVEL_WARN, this, "%s", message);
        notifier.notify(subject, message);
    }

    /**
     * Keeps the devices' order; an empty collection gives an empty list.
     */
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
