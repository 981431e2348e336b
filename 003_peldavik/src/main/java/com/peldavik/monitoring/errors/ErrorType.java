package com.peldavik.monitoring.errors;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.AbstractMetric;

/**
 * A kind of error that is counted per affected entity (e.g. "device=sdb") and logged with its
 * message.
 */
public class ErrorType extends AbstractMetric {

    public ErrorType(String name, String description) {
        super(name, null, description, null);
    }

    public void report(String[] labels, String message) {
        addTo(labels(labels), 1);
        Logging.logMessage(Logging.LEVEL_ERROR, this, "%s %s: %s", getDescription(),
                String.join(",", labels), message);
    }
}
