/*
 * Feeds a JSON parser characters from a CharBuffer, starting at index 0 whatever the buffer's
 * position was, and reports running out of characters as a JsonParseException.
 */
package com.peldavik.foundation.json;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;

public class CharBufferSource implements JsonCharSource{

	CharBuffer buffer;

	
	public CharBufferSource(CharBuffer buffer)
	{	
		assert buffer!=null;
		this.buffer = buffer;
		this.buffer.position(0);
	}

	@Override
	public char nextChar() throws JsonParseException {
		try
		{
			return buffer.get();
		}
		catch(BufferUnderflowException e)
		{
			throw new JsonParseException("Reached end of buffer");
		}
	}

	@Override
	public int skip(int nr) {
		
		try{
			// Moving past the limit, as with position 8 plus 5 on a limit of 10, or below zero
			// throws, and skip then returns 0 without moving.
			buffer.position(buffer.position()+nr);
		}catch(java.lang.IllegalArgumentException e)
		{
			return 0;
		}
		
		return nr;
		
	}

	@Override
	public String toString()
	{
		return "JSONCharBufferString backed by "+buffer.toString();
	}

	@Override
	public boolean hasMore() {
		return buffer.hasRemaining();
	}

}
