package com.peldavik.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Map;

/**
 * Text forms of binary data (hex, base64, escaped keys) and of stack traces.
 */
public final class BinaryCodec {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /** Stack frames shown per thread in the short thread listing. */
    private static final int SHORT_TRACE_FRAMES = 8;

    private BinaryCodec() {
    }

    /** Upper case hex, two digits per byte. */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** @throws IllegalArgumentException for an odd length or a non-hex digit */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    /** Base64 encoding. */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decodeBase64(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    /** Printable ASCII stays, every other byte becomes \xNN. */
    public static String toPrintableString(byte[] bytes) {
        StringBuilder b = new StringBuilder(bytes.length);
        for (byte x : bytes) {
            appendPrintable(b, x & 0xff);
        }
        return b.toString();
    }

    /** A binary key (one char per byte) for an HTML page: control and non-ASCII bytes as \xNN. */
    public static String escape(String key) {
        StringBuilder b = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: appendPrintable(b, c & 0xff);
            }
        }
        return b.toString();
    }

    private static void appendPrintable(StringBuilder b, int c) {
        if (c >= 0x20 && c < 0x7f && c != '\\') {
            b.append((char) c);
        } else {
            b.append("\\x").append(HEX[c >> 4]).append(HEX[c & 0xf]);
        }
    }

    /** Big-endian long at {@code offset}. */
    public static long readLong(byte[] bytes, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | (bytes[offset + i] & 0xff);
        }
        return v;
    }

    public static void writeLong(long value, byte[] bytes, int offset) {
        for (int i = 7; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static String formatMessage(String format, Object... args) {
        return String.format(format, args);
    }

    /** The stack trace with causes, as printStackTrace writes it. */
    public static String formatStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
    public static void appendStackTrace(StackTraceElement[] trace, StringBuilder b) {
        if (trace == null) {
            b.append("\t(no stack trace)\n");
            return;
        }
        for (StackTraceElement e : trace) {
            b.append("\tat ").append(e).append('\n');
        }
    }

    /** An HTML listing of all live threads with their stacks, the top frames only unless full. */
    public static void appendThreads(StringBuilder page, boolean fullTrace) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            page.append("<b>").append(escape(t.getName())).append("</b> (").append(t.getState())
                    .append(t.isDaemon() ? ", daemon" : "").append(")<pre>");
            StackTraceElement[] trace = e.getValue();
            int n = fullTrace ? trace.length : Math.min(trace.length, SHORT_TRACE_FRAMES);
            for (int i = 0; i < n; i++) {
                page.append("    at ").append(escape(trace[i].toString())).append('\n');
            }
            if (n < trace.length) {
                page.append("    ... ").append(trace.length - n).append(" more\n");
            }
            page.append("</pre>");
        }
    }
}
