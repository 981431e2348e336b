/*
 * Flags services whose reported network card model name appears in a fixed list. The check takes
 * no parameters and registers one StatusMatch.matchesAny over the /server/nic_model_name metric,
 * keyed by service-uuid rather than hostname, with the listed names as candidates.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.StatusMatch;

import java.util.List;

/**
 * Violation for servers whose network card model is one of the listed models.
 */
class NicModelCheck extends AbstractAlertSensor {

    /**
     * Any parameter makes construction throw IllegalArgumentException, so the sensor must pass an
     * empty list.
     */
    NicModelCheck(Sensor sensor, MetricSource metricSource, List<String> params) {
        super(sensor, metricSource, params);

        // no parameters
        Preconditions.checkArgument(params.isEmpty());

        // Every candidate is passed to matchesAny as written, trailing code included, so the list
        // must hold the model names in the form the /server/nic_model_name metric reports them.
        // Cards are grouped by family under the existing comments. Adding or removing a model
        // means editing this argument list only, because the check has no parameters that could
        // carry it. Some entries share a model description and differ only in that trailing code,
        // so each such variant needs its own line.
        register(StatusMatch.matchesAny(metricSource.getMetric("/server/nic_model_name",
                serviceUuidParam),
                // Intel 82598 based ports
                "Intel Corporation 8086 82598EB 10-Gigabit AF Dual Port Network Connection 10c6",
                "Intel Corporation 8086 82598EB 10-Gigabit AF Network Connection 10c7",
                "Intel Corporation 8086 82598EB 10-Gigabit AT Network Connection 10c8",
                "Intel Corporation 8086 82598EB 10-Gigabit Dual Port Network Connection 10db",
                "Intel Corporation 8086 82598EB 10-Gigabit AT CX4 Network Connection 10dd",
                "Intel Corporation 8086 82598EB 10-Gigabit AF Dual Port Network Connection 10e1",
                "Intel Corporation 8086 82598EB 10-Gigabit AT CX4 Network Connection 10ec",
                "Intel Corporation 8086 82598EB 10-Gigabit AF Dual Port Network Connection 10f1",
                "Intel Corporation 8086 82598EB 10-Gigabit AF Network Connection 10f4",
                "Intel Corporation 8086 10 Gigabit BR KX4 Dual Port Network Connection 10f7",
                // Intel 82599 based ports
                "Intel Corporation 8086 82599 10 Gigabit Dual Port Network Connection 10f9",
                "Intel Corporation 8086 82599ES 10-Gigabit SFI/SFP+ Network Connection 10fb",
                "Intel Corporation 8086 82599 10 Gigabit Dual Port Network Connection 10fc",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X540-T2 113700bf",
                "Intel Corporation 8086 82599ES 10 Gigabit Network Connection 1517",
                "Intel Corporation 8086 82599 10 Gigabit TN Network Connection 151c",
                "Intel Corporation 8086 82599 10 Gigabit Dual Port Network Connection with FCoE 1529",
                "Intel Corporation 8086 82599 10 Gigabit Network Connection 1557",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X520-Q1 1558",
                // 10 gigabit ethernet cards
                "Intel Corporation 8086 10 Gigabit Dual Port Network Connection 173411a9",
                "Intel Corporation 8086 82599ES 10-Gigabit SFI/SFP+ Network Connection 17aa4007",
                "Intel Corporation 8086 82599EN 10 Gigabit Network Connection 17aa4008",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X710 80860000",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X540-T2 8086001a",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X550-T1 80860021",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X710-T4 808600a0",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X520-4 8086011a",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X520-4 8086011b",
                "Intel Corporation 8086 Ethernet Converged Network Adapter X520-4 8086011c"));
    }
}
