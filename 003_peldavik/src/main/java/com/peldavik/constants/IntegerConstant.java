/*
 * An int setting. The default is stored before registering with GlobalConstants, so an override
 * applied there sticks. Integer.parseInt rejects decimals and out-of-range text and keeps the old
 * value.
 */
package com.peldavik.constants;

public class IntegerConstant extends Constant {
    private volatile int value;

    public IntegerConstant(String name, int value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        this.value = Integer.parseInt(value);
    }

    public int get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
