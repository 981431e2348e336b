package com.peldavik.foundation.json;

/**
 * Unchecked form of a JSON error, for code that cannot declare {@link JsonParseException}.
 */
public class JSONException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
