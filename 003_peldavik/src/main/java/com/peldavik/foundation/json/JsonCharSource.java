package com.peldavik.foundation.json;

/**
 * Source of characters to be parsed.
 */
public interface JsonCharSource {
	public char nextChar() throws JsonParseException;
	public boolean hasMore();
	/**
	 * Returns how many characters were skipped. CharBufferSource returns either nr or 0.
	 */
	public int skip(int nr);
	public String toString();
}
