/*
 * Builds the expression behind the device-offline alert and accepts no parameters. It matches
 * devices whose registry status is OFFLINE, pairs them with a MetricAge over the device usage
 * metric, and registers the AND of the two, joined per device-id.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.expression.BooleanOp;
import com.peldavik.instrumentation.expression.KeyedJoin;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.StatusMatch;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.util.List;

class DeviceOfflineRule extends AbstractAlertSensor {
    DeviceOfflineRule(Sensor sensor, MetricSource context, List<String> params) {
        super(sensor, context, params);
        // Any parameter at all throws IllegalArgumentException, which fits texts in
        // DeviceOfflineAlert that contain no %(0) placeholder.
        Preconditions.checkArgument(params.isEmpty());
        Expression offlineDevices = StatusMatch
                .anyOf(
                        context.getMetric("/registry/device/status", "device-id"),
                        DIRDATAMODEL$StorageDevice$Status.OFFLINE.name());
        // 10 * 60 * 1000 evaluates to 600000, which is ten minutes if MetricAge counts in
        // milliseconds.
        Expression devicesRecentlySeen = new MetricAge(
                context.getMetric("/device/usage", "device-id"), 10 * 60 * 1000);
        register(new KeyedJoin(offlineDevices, devicesRecentlySeen,
                "device-id", BooleanOp.AND));
    }
}
