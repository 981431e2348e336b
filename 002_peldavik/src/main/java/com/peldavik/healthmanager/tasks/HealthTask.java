/*
 * Base for health tasks. A subclass gives its name and, in planTasks, turns the current time,
 * cluster state, device topology and health manager config into a TaskPlan. The start, status,
 * event and volume hooks do nothing unless overridden. Each instance owns one HealthReporter:
 * logMessage and setTimeoutMs write to it, and getReporter hands it out. The two status sets split
 * device statuses into active and inactive ones for subclasses to use.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.server.healthmanager.HealthReporter;
import com.peldavik.server.healthmanager.planning.TaskPlan;
import com.peldavik.devicehealth.ClusterState;
import com.peldavik.devicehealth.DeviceTopology;
import com.peldavik.devicehealth.HealthEvent;
import com.peldavik.devicehealth.StorageDevice;
import com.peldavik.devicehealth.VolumeBase;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class HealthTask {
    protected static final Set<DIRDATAMODEL.StorageDevice.Status> ACTIVE_STATUSES =
        Collections.unmodifiableSet(EnumSet.of(DIRDATAMODEL.StorageDevice.Status.ONLINE,
                                               DIRDATAMODEL.StorageDevice.Status.DRAIN));

    protected static final Set<DIRDATAMODEL.StorageDevice.Status> INACTIVE_STATUSES =
        Collections.unmodifiableSet(EnumSet.of(DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
                                               DIRDATAMODEL.StorageDevice.Status.OFFLINE,
                                               DIRDATAMODEL.StorageDevice.Status.REGENERATE));

    static {
        // Runs only when assertions are enabled. It compares counts, so a status added to the enum
        // without being put in one of the two sets trips it.
        assert(EnumSet.allOf(DIRDATAMODEL.StorageDevice.Status.class).size()
                               == (ACTIVE_STATUSES.size() + INACTIVE_STATUSES.size()));
    }

    protected static final TimeConstant
        UNAVAILABILITY_GRACE_PERIOD = new TimeConstant(
            "healthManager.device.unavailabilityGracePeriod", 30, TimeUnit.MINUTES);

    public abstract String getName();

    public void onStart() {}

    public void reportStatus(
            Collection<StorageDevice> activeDevices,
            Collection<StorageDevice> inactiveDevices,
            HEALTHMANAGER.HealthManagerStatus.Builder status) {
    }

    public abstract TaskPlan planTasks(long nowMs, ClusterState stateUpdate, DeviceTopology topology,
                                       GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config);

    public void onEvent(HealthEvent event) {}

    public void onVolumeUpdate(VolumeBase volume) {}

    public HealthReporter getReporter() { return reporter; }

    public void logMessage(String format, Object... args) {
        // Formats only when arguments are given, so a message such as "100%" with no arguments is
        // added unchanged; String.format would reject the lone trailing %.
        this.reporter.addMessage((args == null || args.length == 0) ? format : String.format(format, args));
    }

    public void setTimeoutMs(long timeoutMs) {
        this.reporter.setTimeoutMs(timeoutMs);
    }

    /**
     * Created once per task and final, so getReporter always returns the same object that
     * logMessage and setTimeoutMs update.
     */
    private final HealthReporter reporter = new HealthReporter();
}
