/*
 * Decides each round which storage devices to mark DEFECTIVE from their error counts, and adds a
 * status reason for defective devices that are still ONLINE. evaluate walks every device of the
 * system state: when the DeviceDefaults yield a DeviceHealthManager, that manager's verdict
 * decides through checkMetrics; otherwise describeErrors compares the device's stored metric
 * sample with the configurable thresholds. Each marked device becomes a DeviceDecision carrying
 * the new health, and all of them are bundled into one HealthDecision named DeviceHealth, or null
 * when none is marked. Devices already defective are never marked again.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceDefaults;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.devicehealth.DeviceHealthManager;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Marks devices DEFECTIVE whose error metrics (the services report them; the DeviceHealthManager
 * of the DeviceDefaults reads them, else the device's stored health metric sample is judged) reach
 * the thresholds, and reports defective devices that still serve.
 */
public class DeviceHealthPolicy extends HealthPolicyTask {
    /**
     * With a threshold of 1, a single I/O error is enough, because append skips only counts below
     * the threshold.
     */
    static final IntegerConstant ioErrorThreshold =
            new IntegerConstant("healthManager.deviceHealth.ioErrorThreshold", 1);
    /**
     * Corruptions are reported only from five on; a sample with 4 is not reported.
     */
    static final IntegerConstant corruptedDataThreshold =
            new IntegerConstant("healthManager.deviceHealth.corruptedOnDiskDataThreshold", 5);
    /**
     * Shared by the stalled file and stalled database operation counts.
     */
    static final IntegerConstant stalledThreadThreshold =
            new IntegerConstant("healthManager.deviceHealth.stalledThreadThreshold", 1);
    private static final String NAME = "DeviceHealth";

    /**
     * getHealthChecks is read afresh on each evaluate; a null result switches the policy to
     * judging stored samples.
     */
    private final DeviceDefaults deviceDefaults;

    public DeviceHealthPolicy(DeviceDefaults deviceDefaults) {
        this.deviceDefaults = deviceDefaults;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        List<DeviceDecision> decisions = new ArrayList<>();
        final DeviceHealthManager checks = deviceDefaults.getHealthChecks();
        for (AbstractDevice device : state.getDevices()) {
            // With a health manager, each non-defective device is judged by checkMetrics alone. A
            // defective device falls through and is skipped by the next test, so stored samples
            // are judged only when getHealthChecks returned null.
            if (checks != null && !device.isDefective()) {
                DeviceDecision decision = checkMetrics(checks, device);
                if (decision != null) {
                    decisions.add(decision);
                }
                continue;
            }
            // A device without a stored sample has nothing to judge.
            if (device.isDefective() || device.getDeviceHealthMetricSample() == null) {
                continue;
            }
            String report = describeErrors(device.getDeviceHealthMetricSample());
            if (report == null) {
                continue;
            }
            // The health set on the decision is DEFECTIVE, and its error report is the same text
            // as the decision's reason.
            decisions.add(new DeviceDecision(device.getDeviceId(), null, report).setDeviceHealth(
                    DIRDATAMODEL$StorageDevice$DeviceHealth.newBuilder()
                            .setHealthStatus(DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE)
                            .setErrorReport(report).build()));
            log(String.format("Device %d is defective: %s", device.getDeviceId(), report));
        }
        // Null means no device needs a change this round.
        if (decisions.isEmpty()) {
            return null;
        }
        return new HealthDecision(NAME, null, decisions);
    }

    /**
     * Judges a device by the error metrics its service reports. The counts are stored with the
     * decision, so errors already seen when the device was last marked (and then set healthy
     * again) do not mark it once more; only new errors do.
     */
    private DeviceDecision checkMetrics(DeviceHealthManager checks, AbstractDevice device) {
        final long deviceId = device.getDeviceId();
        DIRDATAMODEL$StorageDevice$DeviceHealth health = checks.checkDeviceHealth(deviceId);
        // Any verdict other than DEFECTIVE yields no decision.
        if (health.getHealthStatus() != DIRDATAMODEL$StorageDevice$DeviceHealth$DeviceHealthStatus.DEFECTIVE) {
            return null;
        }
        DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample = device.getDeviceHealthMetricSample();
        // With a stored sample, isHealthChanged decides whether the manager's metrics differ from
        // it, and an unchanged result yields no decision. Without a stored sample, a DEFECTIVE
        // verdict is always acted on.
        if (sample != null && !checks.isHealthChanged(deviceId, sample)) {
            return null;
        }
        log(String.format("Device %d is defective: %s", deviceId, health.getErrorReport()));
        // The manager's current sample is attached along with the health it reported.
        return new DeviceDecision(deviceId, null, health.getErrorReport()).setDeviceHealth(health)
                .setDeviceHealthMetricSample(checks.getHealthMetricSample(deviceId));
    }

    /** The errors of a sample that reach their threshold, or null if there are none. */
    static String describeErrors(DIRDATAMODEL$StorageDevice$DeviceHealthMetricSample sample) {
        StringBuilder report = new StringBuilder();
        // Example: with the constants at 1, 5 and 1, a sample with 2 I/O errors and 3 corruptions
        // gives only "I/O errors (2) exceeds threshold (1).", since 3 is below 5.
        append(report, "I/O errors", sample.getIoErrorCount(), ioErrorThreshold.get());
        append(report, "File data corruptions", sample.getCorruptedOnDiskDataCount(), corruptedDataThreshold.get());
        append(report, "Stalled file operations", sample.getDataStalledThreadCount(), stalledThreadThreshold.get());
        append(report, "Stalled database operations", sample.getDbStalledThreadCount(), stalledThreadThreshold.get());
        // An empty builder means no count reached its threshold.
        return report.length() == 0 ? null : report.toString();
    }

    private static void append(StringBuilder report, String what, long count, int threshold) {
        // A threshold of zero or less disables the check.
        if (threshold <= 0 || count < threshold) {
            return;
        }
        // A single space separates the sentences of several errors, so the report stays on one
        // line.
        if (report.length() > 0) {
            report.append(' ');
        }
        report.append(what).append(" (").append(count).append(") exceeds threshold (")
                .append(threshold).append(").");
    }

    /** Defective devices that still serve data should be drained and replaced. */
    @Override
    public void addHealthReasons(Collection<AbstractDevice> devices, Collection<Volume> volumes,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
        List<Long> defective = new ArrayList<>();
        for (AbstractDevice device : devices) {
            // Only ONLINE devices count; a defective device in any other status is not reported
            // here.
            if (device.isDefective() && device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE) {
                defective.add(device.getDeviceId());
            }
        }
        if (!defective.isEmpty()) {
            // All such device ids go into one reason, printed as a list such as [3, 7].
            status.addSystemHealthReason(String.format(
                    "Defective devices are still ONLINE. Please drain and replace them. %s", defective));
        }
    }

    /**
     * Returns the DeviceDefaults object that was passed to the constructor.
     */
    DeviceDefaults getDeviceDefaults() {
        return deviceDefaults;
    }
}
