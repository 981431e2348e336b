package com.peldavik.common.queryengine.parser;

import java.io.IOException;

/**
 * Source of characters for the lexer's input.
 */
public interface CharSource {
	
	/**
	 * Reads up to len characters into cbuf starting at off.
	 * Returns the number of characters read, or -1 at the end of input.
	 */
    public int read(char[] cbuf, int off, int len) throws IOException;
    
    /**
     * Releases the input. For both implementations shown, no read should follow.
     */
    public void close() throws IOException;

}
