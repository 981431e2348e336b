package com.peldavik.client;

import java.io.InputStream;

/** A file (or a byte range of one) opened for reading, read as a stream. */
public abstract class ReadableFile extends InputStream {
}
