package com.peldavik.alert;

import com.google.common.collect.ImmutableList;
import com.peldavik.monitoring.alerts.RuleParameterListener;
import com.peldavik.proto.AUTOMATION$SensorDescriptor;

import java.util.List;
import java.util.Map;

/**
 * Base class for a running Sensor. It knows the Sensor it was created from and the
 * parameterization of the Sensor (a List of String).
 */
public abstract class SensorInstance {

    /**
     * Common parameters for alert violations
     */
    protected static final String clientUuidParam = "client-uuid";
    protected static final String volumeUuidParam = "volume-uuid";
    protected static final String serviceUuidParam = "service-uuid";
    protected static final String deviceIdParam = "device-id";
    protected static final String hostnameParam = "hostname";
    protected static final String dbParam = "db";
    protected static final String interfaceParam = "interface";
    protected static final String[] hostnameAndServiceParams =
            new String[] { hostnameParam, serviceUuidParam };
    protected static final String[] deviceAndDbParams =
            new String[] { deviceIdParam, dbParam };

    protected final Sensor sensor;

    /**
     * Stays null until setHandler is called. Subclasses reading it must handle null.
     */
    protected RuleParameterListener handler = null;

    private final List<String> parameters;

    protected SensorInstance(Sensor sensor,
            List<String> parameters) {
        this.sensor = sensor;
        // The list is stored as given, not copied. getParameters and toDescriptor both hand out
        // this same list.
        this.parameters = parameters;
    }

    public void setHandler(RuleParameterListener handler) {
        this.handler = handler;
    }

    public abstract void runChecks();

    public Sensor getSensor() {
        return sensor;
    }

    public abstract void refresh();

    public abstract void setEnabled(boolean value);

    public abstract Map getValues();

    public abstract ImmutableList getViolations();

    public List<String> getParameters() {
        return parameters;
    }

    public abstract void appendDetails(StringBuilder builder);

    /** A short name for logs and status pages; by default the Sensor's identifier. */
    public String getIdentifier() {
        return sensor.getIdentifier();
    }

    /** A one-line summary for status pages; by default the identifier. */
    public String getHumanReadableSummary() {
        return getIdentifier();
    }

    /** Appends the watched expression in readable form; instances without one append nothing. */
    public void appendExpression(StringBuilder builder) {
    }

    /**
     * Built anew on every call from the Sensor's current strings. The message and suggested action
     * go out with their %(...)s placeholders unfilled. A null identifier, description, message or
     * action makes the protobuf builder throw NullPointerException.
     */
    public AUTOMATION$SensorDescriptor toDescriptor() {
        return AUTOMATION$SensorDescriptor.newBuilder()
                .setSensorIdentifier(getSensor().getIdentifier()).addAllSensorParameters(
                        getParameters()).setSensorDescription(getSensor()
                        .getDescription()).setSensorMessage(getSensor().getMessage())
                .setSensorSuggestedAction(getSensor().getSuggestedAction()).build();
    }
}
