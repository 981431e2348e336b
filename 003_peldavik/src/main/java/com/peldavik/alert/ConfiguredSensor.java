/*
 * Turns a ConfigurableAlert definition into a registered condition. The constructor switches on
 * the definition's AlertType, checks that the parameter list has the size that type needs, looks
 * up the named metric with the definition's labels, builds an Expression tree and passes it to
 * register, which subscribes the sensor to the registry. Counter types compare a MetricRate over a
 * fixed 300-second window, gauge types compare the metric itself, and client and global types wrap
 * the comparison in MetricAge or DeviceAvailabilityGlobal. A wrong parameter count or an unknown
 * type throws IllegalArgumentException, so no instance is built.
 */
package com.peldavik.alert;

import com.google.common.base.Preconditions;
import com.peldavik.instrumentation.config.ConfigConstants;
import com.peldavik.instrumentation.expression.Comparison;
import com.peldavik.instrumentation.expression.ComparisonOp;
import com.peldavik.instrumentation.expression.Constant;
import com.peldavik.instrumentation.expression.Grouping;
import com.peldavik.instrumentation.expression.DeviceAvailabilityGlobal;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricAge;
import com.peldavik.instrumentation.expression.MetricRate;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metric.MetricSource;

import java.util.Arrays;
import java.util.List;

class ConfiguredSensor extends AbstractAlertSensor {
    /**
     * This is the same object as the sensor argument when the instance is created by
     * ConfigurableAlert.createInstance.
     */
    final ConfigurableAlert definition;

    ConfiguredSensor(ConfigurableAlert definition, Sensor sensor, MetricSource registry,
            List parameters) {
        super(sensor, registry, parameters);
        this.definition = definition;
        // The super constructor runs first but registers nothing, so each valid type leads to
        // exactly one register call here.
        switch (definition.type) {
            case ANY_COUNTER_RATE_GREATER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                Metric nErrors = registry.getMetric(
                        definition.metricName, definition.labels);
                // 300.0 is the window in seconds passed to MetricRate; every counter kind in this
                // switch uses the same value.
                Expression pErrorRate = new MetricRate(nErrors, 300.0);
                register(new Comparison(pErrorRate,
                        Constant.ZERO,
                        ComparisonOp.GREATER));
                break;
            }
            // labels[0] is dropped from the metric lookup and handed to Grouping as the
            // device-id label. The labels array must not be empty, otherwise the copy fails.
            case ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF: {
                Preconditions.checkArgument(parameters.isEmpty());
                String withoutDeviceId[] = Arrays.copyOfRange(definition.labels, 1, definition.labels.length);
                Metric nErrors = registry.getMetric(
                        definition.metricName, withoutDeviceId);
                Expression pErrorRate = new MetricRate(nErrors, 300.0);
                String deviceIdLabel = definition.labels[0];
                Expression maxOfDevices = new Grouping(pErrorRate, deviceIdLabel);
                register(new Comparison(maxOfDevices,
                        Constant.ZERO,
                        ComparisonOp.GREATER));
                break;
            }
            case ANY_COUNTER_RATE_GREATER_VALUE_ALERT: {
                // The one parameter is parsed as a double, so "0.5" is accepted here, whereas the
                // gauge kinds below use Integer.parseInt and reject it with NumberFormatException.
                Preconditions.checkArgument(parameters.size() == 1);
                Metric nErrors = registry.getMetric(
                        definition.metricName, definition.labels);
                Expression pErrorRate = new MetricRate(nErrors, 300.0);
                Expression threshold = new Constant(Double.parseDouble((String) parameters.get(0)));
                register(new Comparison(pErrorRate,
                        threshold,
                        ComparisonOp.GREATER));
                break;
            }
            case ANY_GAUGE_VALUE_GREATER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                // Gauge kinds compare the metric itself, with no MetricRate window.
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                register(new Comparison(value,
                        Constant.ZERO,
                        ComparisonOp.GREATER));
                break;
            }
            case ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                // This is the same as the case above but uses SMALLER, so only values below zero
                // match.
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                register(new Comparison(value,
                        Constant.ZERO,
                        ComparisonOp.SMALLER));
                break;
            }
            case ANY_GAUGE_VALUE_EQUALS_ALERT: {
                Preconditions.checkArgument(parameters.size() == 1);
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                // A parameter such as "3" becomes the constant 3; a non-integer string throws
                // NumberFormatException from the constructor.
                Expression threshold = new Constant(Integer.parseInt((String) parameters.get(0)));
                register(new Comparison(value,
                        threshold,
                        ComparisonOp.EQUAL));
                break;
            }
            case ANY_GAUGE_VALUE_GREATER_ALERT: {
                Preconditions.checkArgument(parameters.size() == 1);
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                Expression threshold = new Constant(Integer.parseInt((String) parameters.get(0)));
                register(new Comparison(value,
                        threshold,
                        ComparisonOp.GREATER));
                break;
            }
            case ANY_GAUGE_VALUE_SMALLER_ALERT: {
                Preconditions.checkArgument(parameters.size() == 1);
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                Expression threshold = new Constant(Integer.parseInt((String) parameters.get(0)));
                register(new Comparison(value,
                        threshold,
                        ComparisonOp.SMALLER));
                break;
            }
            case ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                Metric nErrors = registry.getMetric(
                        definition.metricName, definition.labels);
                // Client kinds first build the same rate-above-zero comparison, then wrap it in
                // MetricAge with CLIENT_METRIC_MAX_AGE converted to milliseconds by getInMs.
                Expression pErrorRate = new MetricRate(nErrors, 300.0);
                Expression nClientsWithErrors = new Comparison(pErrorRate,
                        Constant.ZERO,
                        ComparisonOp.GREATER);
                register(new MetricAge(nClientsWithErrors,
                        ConfigConstants.CLIENT_METRIC_MAX_AGE.getInMs()));
                break;
            }
            case ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                Metric nLocks = registry.getMetric(
                        definition.metricName, definition.labels);
                // This is the gauge counterpart of the client case above: the raw metric is
                // compared with zero before the same MetricAge wrapping.
                Expression nClientsWithLocks = new Comparison(nLocks,
                        Constant.ZERO,
                        ComparisonOp.GREATER);
                register(new MetricAge(nClientsWithLocks,
                        ConfigConstants.CLIENT_METRIC_MAX_AGE.getInMs()));
                break;
            }
            case GLOBAL_GAUGE_VALUE_EQUALS_ALERT: {
                // Global kinds build the gauge comparison and pass it to DeviceAvailabilityGlobal,
                // which becomes the registered expression.
                Preconditions.checkArgument(parameters.size() == 1);
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                Expression threshold = new Constant(Integer.parseInt((String) parameters.get(0)));
                register(new DeviceAvailabilityGlobal(
                        new Comparison(value,
                        threshold,
                        ComparisonOp.EQUAL)));
                break;
            }
            case GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT: {
                Preconditions.checkArgument(parameters.isEmpty());
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                register(new DeviceAvailabilityGlobal(
                        new Comparison(value,
                        Constant.ZERO,
                        ComparisonOp.GREATER)));
                break;
            }
            case GLOBAL_GAUGE_VALUE_GREATER_VALUE_ALERT: {
                // This works like GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT, but the threshold is an
                // integer taken from the single parameter.
                Preconditions.checkArgument(parameters.size() == 1);
                Metric value = registry.getMetric(definition.metricName, definition.labels);
                Expression threshold = new Constant(Integer.parseInt((String) parameters.get(0)));
                register(new DeviceAvailabilityGlobal(
                        new Comparison(value,
                                threshold,
                                ComparisonOp.GREATER)));
                break;
            }
            // checkArgument(false) always throws IllegalArgumentException, so an AlertType without
            // a case here cannot be instantiated, and no break is needed.
            default: {
                Preconditions.checkArgument(false);
            }
        }
    }
}
