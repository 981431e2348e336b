/*
 * Describes the failure domain placement alert and creates FailureDomainPlacementRule instances
 * bound to the shared MetricSource. evaluate delegates to the instance's runChecks. The public
 * TIMEOUT_SECONDS also serves as the window that rule passes to MetricRate, so changing it here
 * changes the rule as well. None of the texts has a %(0) placeholder, which matches a rule that
 * accepts no parameters.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class FailureDomainPlacementAlert implements Sensor {

    /**
     * 10 * 60 = 600 seconds. FailureDomainPlacementRule reads this value directly instead of
     * taking it as a parameter.
     */
    public final static long TIMEOUT_SECONDS = 10 * 60;
    public static final String PLACEMENT_ERRORS_ID = "volume.failure_domain_placement_errors";

    private final MetricSource context;

    public FailureDomainPlacementAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new FailureDomainPlacementRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return PLACEMENT_ERRORS_ID;
    }

    @Override
    public String getDescription() {
        return "Alert when volumes whose files could not be placed to conform to their failure domain level policy";
    }

    @Override
    public String getSuggestedAction() {
        return "Make sure that the failure domain spread as configured in the file failure domain placement"
                + " policy is achievable with the number of available disks and machines (and their assignment"
                + " to failure domains), for the effective file layout (EC code or striping width)."
                + "If the shortage is caused by a temporary unavailability of machines, the Health Manager will"
                + " eventually spread the data across failure domains with an enforce placement task.";
    }

    @Override
    public String getMessage() {
        // %(volume-uuid)s matches the only key of the placement-violation metric the rule reads.
        return "Files on volume %(volume-uuid)s could not be placed to conform with their file failure domain policy,"
                + " and may become inaccessible if specific machines are unavailable.";
    }

}
