package com.peldavik.constants;

import java.util.concurrent.TimeUnit;

/**
 * A duration. An override is a number in the constant's own unit, or a number with one of the
 * suffixes ms, s, m, h, d (e.g. "90s", "5m").
 */
public class TimeConstant extends Constant {
    private final TimeUnit unit;
    private volatile long value;

    public TimeConstant(String name, long value, TimeUnit unit) {
        super(name);
        this.unit = unit;
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        String v = value.toLowerCase();
        TimeUnit from = unit;
        if (v.endsWith("ms")) {
            from = TimeUnit.MILLISECONDS;
            v = v.substring(0, v.length() - 2);
        } else if (v.endsWith("s")) {
            from = TimeUnit.SECONDS;
            v = v.substring(0, v.length() - 1);
        } else if (v.endsWith("m")) {
            from = TimeUnit.MINUTES;
            v = v.substring(0, v.length() - 1);
        } else if (v.endsWith("h")) {
            from = TimeUnit.HOURS;
            v = v.substring(0, v.length() - 1);
        } else if (v.endsWith("d")) {
            from = TimeUnit.DAYS;
            v = v.substring(0, v.length() - 1);
        }
        long parsed = Long.parseLong(v.trim());
        long converted = unit.convert(parsed, from);
        if (unit.toMillis(converted) != from.toMillis(parsed)) {
            // e.g. "90s" for a constant in minutes
            throw new NumberFormatException(value + " is not a whole number of " + unit);
        }
        this.value = converted;
    }

    /** The number in the constant's own unit. */
    @Override
    String getValueText() {
        return String.valueOf(value);
    }

    public long getInMs() {
        return unit.toMillis(value);
    }

    public long getInS() {
        return unit.toSeconds(value);
    }

    @Override
    public String toString() {
        return value + " " + unit.toString().toLowerCase();
    }
}
