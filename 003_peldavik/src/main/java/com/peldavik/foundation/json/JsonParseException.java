/*
 * Checked exception thrown when JSON input cannot be parsed or runs out.
 */
package com.peldavik.foundation.json;

public class JsonParseException extends Exception {

	public JsonParseException() {}

	public JsonParseException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 2422241603599209392L;

}
