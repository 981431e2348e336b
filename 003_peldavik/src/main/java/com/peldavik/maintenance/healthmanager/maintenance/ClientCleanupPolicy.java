/*
 * Counts the registered client services that are not available and logs the tally to the policy
 * status; it always returns null, so no decision is committed.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.HealthDecision;

/**
 * Counts the registered clients that are no longer seen; the health manager deregisters them once
 * they exceed the unregister period. The count goes to the policy status.
 */
public class ClientCleanupPolicy extends HealthPolicyTask {
    private static final String NAME = "ClientCleanup";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        int unavailable = 0;
        int registered = 0;
        // Only CLIENT services that are not deregistered count as registered, and the unavailable
        // count comes from that same set, so it never exceeds registered.
        for (DeviceService service : state.getServices()) {
            if (service.getServiceType() != DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT
                    || service.isDeregistered()) {
                continue;
            }
            registered++;
            if (!service.isAvailable()) {
                unavailable++;
            }
        }
        // Nothing is logged when every client is available; 5 registered with 2 unavailable logs
        // "2 of 5 registered clients are unavailable".
        if (unavailable > 0) {
            log(String.format("%d of %d registered clients are unavailable", unavailable, registered));
        }
        return null;
    }
}
