package com.peldavik.constants;

/**
 * A named value with a built-in default that the service configuration can override by name
 * (see {@link GlobalConstants}).
 */
public abstract class Constant {
    private final String name;

    Constant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Parses and applies an override; throws NumberFormatException for a malformed value. */
    abstract void setFromOverride(String value);

    /** The value in the form setFromOverride reads. */
    String getValueText() {
        return toString();
    }
}
