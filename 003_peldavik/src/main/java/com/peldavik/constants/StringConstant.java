/*
 * A text setting. The default is stored before registering with GlobalConstants, so an override
 * applied there sticks. Override text is stored exactly as given, so setting it never throws.
 */
package com.peldavik.constants;

public class StringConstant extends Constant {
    private volatile String value;

    public StringConstant(String name, String value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    @Override
    public String toString() {
        return get();
    }
}
