/*
 * A long setting. The default is stored before registering with GlobalConstants, so an override
 * applied there sticks. Long.parseLong rejects malformed text, which keeps the previous value.
 */
package com.peldavik.constants;

public class LongConstant extends Constant {
    private volatile long value;

    public LongConstant(String name, long value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        this.value = Long.parseLong(value);
    }

    public long get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
