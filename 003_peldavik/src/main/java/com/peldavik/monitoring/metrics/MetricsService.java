package com.peldavik.monitoring.metrics;

import java.util.List;

/** A service whose metrics can be exported. */
public interface MetricsService {

    /** The labels ("name=value") the exporter adds to every series of this service. */
    List<String> getExporterConfig();
}
