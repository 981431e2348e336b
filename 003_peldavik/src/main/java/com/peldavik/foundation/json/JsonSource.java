package com.peldavik.foundation.json;

import java.nio.CharBuffer;

/**
 * The characters of a JSON text given as a string.
 */
public class JsonSource extends CharBufferSource {

    public JsonSource(String json) {
        super(CharBuffer.wrap(json));
    }
}
