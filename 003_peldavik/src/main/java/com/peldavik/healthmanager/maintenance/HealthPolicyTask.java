package com.peldavik.healthmanager.maintenance;

import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.healthmanager.LogBuffer;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * One policy of the health manager. Each round the manager lets every policy observe the volumes
 * and devices, then asks it for a decision; the messages a policy logs during a round become one
 * entry of its status once the round ends.
 */
public abstract class HealthPolicyTask {
    /** How long a policy waits for a service marked down to answer on one of its addresses. */
    protected static final TimeConstant reachabilityTimeout =
            new TimeConstant("healthManager.serviceReachabilityTimeout", 2, TimeUnit.SECONDS);

    private final LogBuffer status = new LogBuffer();

    public String getName() {
        return getTaskName();
    }

    public String getTaskName() {
        return getClass().getSimpleName();
    }

    /** The decision of this round, or null if nothing is to be done. */
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        return createTask(now, state, placementHealth, config);
    }

    public HealthDecision createTask(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        return null;
    }

    /** Called for every device before the policies are evaluated. */
    public void observeDevice(DeviceEditor device) {
        recordFinishedTasks(device);
    }

    public void recordFinishedTasks(DeviceEditor device) {
    }

    /** Called for every volume before the policies are evaluated. */
    public void observeVolume(MutableVolume volume) {
        updateLastCleanup(volume);
    }

    public void updateLastCleanup(MutableVolume volume) {
    }

    /** Adds what this policy knows about the last round to the health manager status. */
    public void reportStatus(Collection<ScheduledTask> applied, Collection<HealthDecision> pending,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
    }

    /** Adds the reasons this policy sees for a degraded system. */
    public void addHealthReasons(Collection<AbstractDevice> devices, Collection<Volume> volumes,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
    }

    /** Closes the round: the messages logged in it become one status entry. */
    public void afterEvaluation(long timestampMs) {
        status.flush(timestampMs);
    }

    public void resetMetrics() {
    }

    /** The messages of the latest rounds. */
    public LogBuffer getStatus() {
        return status;
    }

    protected void log(String message) {
        status.addPendingMessage(message);
    }

    protected void logFormat(String format, Object... args) {
        log(String.format(format, args));
    }
}
