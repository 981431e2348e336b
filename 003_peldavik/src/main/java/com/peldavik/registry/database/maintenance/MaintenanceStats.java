package com.peldavik.registry.database.maintenance;

import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** Metrics of the requests the registry sends to maintenance services. */
final class MaintenanceStats {
    /** Task start and state requests sent and not yet answered. */
    static final Gauge outstandingRequests = new Gauge("/maintenance/outstanding_requests",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Maintenance task requests sent to services and not yet answered.");

    private MaintenanceStats() {
    }
}
