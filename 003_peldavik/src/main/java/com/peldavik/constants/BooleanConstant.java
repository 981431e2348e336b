/*
 * A boolean setting. The default is stored before the constant registers with GlobalConstants, so
 * anything registration writes through setFromOverride is not overwritten afterwards. The volatile
 * field lets other threads see a later override.
 */
package com.peldavik.constants;

public class BooleanConstant extends Constant {
    private volatile boolean value;

    public BooleanConstant(String name, boolean value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    /** Accepts true/false in any case; anything else is rejected like a malformed number. */
    @Override
    void setFromOverride(String value) {
        if (value.equalsIgnoreCase("true")) {
            this.value = true;
        } else if (value.equalsIgnoreCase("false")) {
            this.value = false;
        } else {
            // The exception is thrown before any assignment, so rejected text leaves the previous
            // value in place.
            throw new NumberFormatException("not a boolean: " + value);
        }
    }

    public boolean get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
