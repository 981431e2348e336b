/*
 * A named long constant holding a byte count; it registers itself with GlobalConstants once its
 * value is set, and any override text is parsed by DurationFormat.parseBytes.
 */
package com.peldavik.constants;

import com.peldavik.util.DurationFormat;

public class BytesConstant extends Constant {
    private long value;

    public BytesConstant(String name, long value) {
        super(name);
        this.value = value;
        GlobalConstants.getInstance().registerConstantAndSetAnyOverride(this);
    }

    @Override
    void setFromOverride(String value) {
        this.value = DurationFormat.parseBytes(value);
    }

    public long get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
