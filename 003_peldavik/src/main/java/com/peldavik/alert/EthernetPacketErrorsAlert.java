/*
 * Describes the ethernet packet error alert and creates EthernetPacketErrorsRule instances bound
 * to the shared MetricSource. evaluate only runs the instance's checks.
 */
package com.peldavik.alert;

import com.peldavik.instrumentation.metric.MetricSource;

import java.util.List;

public class EthernetPacketErrorsAlert implements Sensor {

    public static final String PACKET_ERRORS_ID = "device.ethernet_packet_errors";
    /**
     * Kept in one constant so that both texts build %(interface-name)s from the same key that
     * EthernetPacketErrorsRule groups its metric by.
     */
    private static final String INTERFACE_NAME_KEY = "interface-name";

    private final MetricSource context;

    public EthernetPacketErrorsAlert(MetricSource context) {
        this.context = context;
    }

    @Override
    public SensorInstance createInstance(List<String> params) {
        return new EthernetPacketErrorsRule(this, context, params);
    }

    @Override
    public void evaluate(SensorInstance i) {
        i.runChecks();
    }

    @Override
    public String getIdentifier() {
        return PACKET_ERRORS_ID;
    }

    @Override
    public String getDescription() {
        return "Alert when ethernet packet transmission/reception errors appeared.";
    }

    @Override
    public String getSuggestedAction() {
        // The concatenation yields "Check interface %(interface-name)s of host %(hostname)s.".
        // Both placeholders are keys of the rule's metric.
        return "Check interface %(" + INTERFACE_NAME_KEY + ")s of host %(hostname)s.";
    }

    @Override
    public String getMessage() {
        return "Interface %(" + INTERFACE_NAME_KEY + ")s of host %(hostname)s has had packet transmission/reception errors.";
    }

}
