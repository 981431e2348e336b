/*
 * Evaluates an alert condition expression against a metric source and reports what matched. A
 * subclass builds its Expression in its constructor and hands it to register, which stores it and
 * subscribes this object as a registry listener; runChecks removes both. After setEnabled(true),
 * evaluate (also reached through refresh) computes the expression, keeps the resulting map as the
 * snapshot that getValues and getViolations read, and sends the qualifier and label maps to the
 * handler.
 */
package com.peldavik.alert;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.metrics.MetricListener;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.expression.MetricValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class AbstractAlertSensor extends SensorInstance implements MetricListener {
    private boolean conditionHolds = false;
    /**
     * Refreshed on every non-empty evaluation, so it holds the time of the latest match, not the
     * first; an empty result leaves it unchanged.
     */
    private long conditionSince = 0L;
    /**
     * Null until the first enabled evaluate or a setSnapshot call; while null, getValues and
     * getViolations return empty results.
     */
    private Map snapshot = null;

    protected final MetricSource registry;
    private Expression expression;
    /**
     * False by default, so evaluate returns at once until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private String qualifier;

    protected AbstractAlertSensor(Sensor sensor, MetricSource registry, List parameters) {
        super(sensor, parameters);
        this.registry = registry;
        this.qualifier = "";
    }

    @Override
    synchronized public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public void refresh() {
        evaluate();
    }

    @Override
    public void runChecks() {
        registry.removeListener(this);
        expression = null;
    };

    /**
     * Called by subclass constructors; unlike evaluate, neither this method nor runChecks takes
     * the object's lock.
     */
    protected void register(Expression newExpression) {
        expression = newExpression;
        registry.addListener(this);
    }

    @Override
    synchronized public void evaluate() {
        if (!enabled) {
            return;
        }
        // Keys are expected in name=value form, such as "device-id=d1", and values are expected to
        // be MetricValue objects, as parseQualifier and getViolations assume.
        Map values = expression.compute();
        snapshot = values;
        long now = TimeSync.getMicros();
        if (values.size() > 0) {
            conditionHolds = true;
            conditionSince  = now;
        } else {
            conditionHolds = false;
        }
        // An empty result keeps the qualifier empty, so the first non-empty evaluation fixes it.
        if (qualifier.isEmpty()) {
            parseQualifier(values);
        }
        // Runs while holding this object's lock; the nested synchronized getViolations call works
        // because Java monitors are reentrant.
        if (handler != null) {
            assert qualifier != null;
            handler.update(qualifier, getViolations());
        }
    }

    /**
     * Takes the first key in map iteration order: "device-id=d1" yields "device-id", while "abc",
     * "abc=" and "a=b=c" (split gives one, one and three parts) keep the whole key after a debug
     * log. An empty map returns "" and leaves the field unchanged.
     */
    String parseQualifier(Map values) {
        if (values.isEmpty()) {
            return "";
        }
        String mixedName = (String) values.keySet().iterator().next();
        String[] parts = mixedName.split("=");
        if (parts.length != 2) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Value without parsable qualifier: %s %s",
                    sensor.getIdentifier(), mixedName.toString());
            qualifier = mixedName;
        } else {
            qualifier = parts[0];
        }
        return qualifier;
    }

    @Override
    public synchronized Map getValues() {
        Map result = Maps.newHashMap();
        if (snapshot != null) {
            Iterator iter = snapshot.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                result.put((String) entry.getKey(), entry.getValue().toString());
            }
        }
        return result;
    }

    @Override
    public synchronized ImmutableList getViolations() {
        // Builds one immutable map per entry, in snapshot order: "hostname=h1" maps hostname to
        // h1, "hostname=" maps hostname to "", and a later label with the same name overwrites the
        // earlier one.
        ImmutableList.Builder result = ImmutableList.builder();
        if (snapshot != null) {
            Iterator iter = snapshot.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Map indexedValue = Maps.newHashMap();
                Iterator labelIterator = ((MetricValue) entry.getValue()).getLabels().iterator();
                while (labelIterator.hasNext()) {
                    String mixedName = (String) labelIterator.next();
                    assert mixedName.contains("=") : sensor.getIdentifier() + " " + snapshot;
                    String[] labelParts = mixedName.split("=");
                    if (labelParts.length != 2) {
                        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                                "Value without parsable qualifier: %s %s",
                                sensor.getIdentifier(), entry.toString());
                        indexedValue.put(labelParts[0], "");
                    } else {
                        indexedValue.put(labelParts[0], labelParts[1]);
                    }
                }
                result.add(ImmutableMap.copyOf(indexedValue));
            }
        }
        return result.build();
    }

    @Override
    public String getIdentifier() {
        return "Sensor[" + sensor.getIdentifier() + "]";
    }

    @Override
    public String getHumanReadableSummary() {
        return getIdentifier();
    }

    @Override
    public String toString() {
        long now = TimeSync.getMicros();
        long sinceToForSec = (now - conditionSince) / 1000;
        return MoreObjects.toStringHelper(this)
                .add("conditionHolds", conditionHolds)
                .add("sinceToForSec", sinceToForSec)
                .add("expession", expression).toString();
    }

    @Override
    synchronized public void appendExpression(StringBuilder sb) {
        expression.appendTo(sb);
    }

    @Override
    synchronized public void appendDetails(StringBuilder sb) {
        sb.append("Condition: " + conditionHolds
                + " since " + conditionSince + "ms");
        sb.append("<ul>");
        if (expression != null) {
            sb.append("<li>");
            expression.appendTo(sb);
            sb.append("</li>");
        } else {
            sb.append("<li>(Expression not registered)</li>");
        }
        sb.append("</ul>");
    }

    /**
     * Replaces the snapshot without the lock and without updating conditionHolds, conditionSince
     * or the qualifier.
     */
    void setSnapshot(Map values) {
        snapshot = values;
    }
}
