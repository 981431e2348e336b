/*
 * Adapts a java.io.Reader to CharSource by passing reads and close straight through to it.
 */
package com.peldavik.common.queryengine.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * An implementation of {@link CharSource} based on a Reader.
 */
public class ReaderCharSource implements CharSource {
	
	Reader reader;
	
	public ReaderCharSource (Reader reader) {
		this.reader = reader;
	}
	
	public ReaderCharSource(InputStream in) {
		// Decodes with the platform default charset and buffers the stream.
		reader = new BufferedReader(new InputStreamReader(in));
	}

	public ReaderCharSource(InputStream in, String encoding) throws UnsupportedEncodingException {
		// Throws UnsupportedEncodingException when the charset name is unknown.
		reader = new BufferedReader(new InputStreamReader(in, encoding));
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// A count of 0 becomes -1 when len is positive and off lies inside cbuf; a -1 from the
		// reader passes through unchanged.
		int inputRead = reader.read(cbuf, off, len);
				
		// EOF reached
		if (inputRead == 0 && off < cbuf.length && len > 0) {
			inputRead = -1;
		}
		
		return inputRead;
	}

	@Override
	public void close() throws IOException {
		reader.close();		
	}

}
