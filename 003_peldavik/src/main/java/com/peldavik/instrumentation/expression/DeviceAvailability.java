package com.peldavik.instrumentation.expression;

/**
 * The largest value per device (per value of the given device label), e.g. the latest time any
 * service saw a device, or the highest rate any service reported for it.
 */
public class DeviceAvailability extends Grouping {

    public DeviceAvailability(Expression source, String deviceLabel) {
        super(source, deviceLabel);
    }
}
