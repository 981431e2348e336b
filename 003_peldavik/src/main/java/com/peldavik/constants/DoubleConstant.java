/*
 * A double setting. The default is stored before registering with GlobalConstants, so an override
 * applied there sticks. Text that Double.parseDouble rejects throws before assignment and keeps
 * the old value.
 */
package com.peldavik.constants;

public class DoubleConstant extends Constant {
    private volatile double value;

    public DoubleConstant(String name, double value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        this.value = Double.parseDouble(value);
    }

    public double get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
