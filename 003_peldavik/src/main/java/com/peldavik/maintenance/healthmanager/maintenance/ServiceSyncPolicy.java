/*
 * Groups the available, registered, non-client services by reported release and, when more than
 * one release is seen, logs each release that differs from the largest group together with its
 * service UUIDs. It only logs and always returns null.
 */
package com.peldavik.maintenance.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.server.healthmanager.decision.HealthDecision;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Watches that the services run the same release: after a rollout every available service
 * (clients aside) should report the same release version. Services on other releases are listed
 * in the status.
 */
public class ServiceSyncPolicy extends HealthPolicyTask {
    private static final String NAME = "ServiceSync";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        SortedMap<String, TreeSet<String>> servicesByRelease = new TreeMap<>();
        for (DeviceService service : state.getServices()) {
            // Services without a release version are left out rather than counted as a release of
            // their own.
            if (service.isDeregistered() || !service.isAvailable()
                    || service.getServiceType() == DIRDATAMODEL$NetworkServiceRegistration$ServiceType.CLIENT
                    || Strings.isNullOrEmpty(service.getReleaseVersion())) {
                continue;
            }
            // Both the releases and the UUIDs in each group are sorted, so the log lines come out
            // in a stable order.
            servicesByRelease.computeIfAbsent(service.getReleaseVersion(), r -> new TreeSet<>())
                    .add(service.getUuid());
        }
        // A single release, or none at all, logs nothing.
        if (servicesByRelease.size() > 1) {
            String majority = null;
            for (Map.Entry<String, TreeSet<String>> e : servicesByRelease.entrySet()) {
                // The strict > keeps the first of equally large groups, and iteration runs in
                // ascending release order: with 3 services on "1.2" and 3 on "1.3", "1.2" is taken
                // as the majority and "1.3" is reported.
                if (majority == null || e.getValue().size() > servicesByRelease.get(majority).size()) {
                    majority = e.getKey();
                }
            }
            for (Map.Entry<String, TreeSet<String>> e : servicesByRelease.entrySet()) {
                if (!e.getKey().equals(majority)) {
                    log(String.format("Services run release %s instead of %s: %s", e.getKey(), majority,
                            e.getValue()));
                }
            }
        }
        return null;
    }
}
