/*
 * Thin writer over a caller-supplied OutputStream: text goes out as UTF-8 bytes, raw bytes pass
 * through unchanged, and newlines are one fixed byte; nothing here buffers, flushes or closes the
 * stream.
 */
package com.peldavik.statuspage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class OutputWriter {
    private OutputStream out;

    private static final byte[] NEWLINE_BYTES = new byte[] { 10 };

    public OutputWriter(OutputStream out) {
        this.out = out;
    }

    public void print(String str) throws IOException {
        out.write(str.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(byte[] s) throws IOException {
        out.write(s);
    }

    public void writeNewline() throws IOException {
        out.write(NEWLINE_BYTES);
    }
}
