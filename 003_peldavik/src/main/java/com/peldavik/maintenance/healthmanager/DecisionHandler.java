package com.peldavik.maintenance.healthmanager;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.Collection;
import java.util.List;

/**
 * Receives what the health manager found and changed in a round, after its transactions were
 * committed, e.g. to notify the administrators.
 */
public interface DecisionHandler {

    /** Defective devices that have just become empty: they can be replaced. */
    void handleDefectiveDevices(List<AbstractDevice> devices);

    /** Unavailable devices that have just become empty. */
    void handleUnavailableDevices(List<AbstractDevice> devices);

    /** Tasks that ended within the last round with files they could not handle. */
    void handleFailedTasks(Collection<MaintenanceTask> tasks);

    /** Devices a policy decision has just marked defective. */
    void handleDefectiveReports(List<DeviceDecision> reports, HealthDecision decision);
}
