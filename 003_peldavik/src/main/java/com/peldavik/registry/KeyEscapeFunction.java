package com.peldavik.registry;

import com.google.common.base.Function;
import com.peldavik.util.BinaryCodec;

/**
 * Helper function to escape binary keys.
 */
class KeyEscapeFunction implements Function {

    /**
     * @param key non-escaped key.
     * @return escaped key.
     */
    public String escapeKey(String key) {
        return BinaryCodec.escape(key);
    }

    @Override
    public Object apply(Object input) {
        // Input must be a String; anything else fails with ClassCastException.
        return escapeKey((String) input);
    }
}
