/*
 * Builds log lines as text for Logging to write. The service label is process-wide and is set by
 * Logging when it starts. Each line carries the level letter, local time, service, current
 * thread's name and a short source name, then the message and, after the line break, the stack
 * trace of an error if one is given.
 */
package com.peldavik.foundation.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.IllegalFormatException;

/**
 * Formats one log line: "[ level | time | service | thread | source ] message", followed by the
 * stack trace of an error, if any.
 */
public final class LogMessageFormatter {

    /**
     * Indexed by level number: 3 E, 4 W, 5 N, 6 I, 7 D, 8 T, and 0 to 2 print '!'.
     */
    private static final String LEVEL_CHARS = "!!!EWNIDT";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * volatile because it is set on start and read by every logging thread.
     */
    private static volatile String service = "-";

    private LogMessageFormatter() {
    }

    static void setService(String serviceName, String serviceUuid) {
        if (serviceName == null) {
            service = "-";
        } else {
            // e.g. name "svc" with uuid "u1" gives "svc u1"; a uuid without a name is ignored.
            service = serviceUuid == null ? serviceName : serviceName + " " + serviceUuid;
        }
    }

    public static String formatMessage(int level, Object source, Throwable error, String format, Object... args) {
        StringBuilder b = new StringBuilder(128);
        // Levels outside 0 to 8 print '?' instead of throwing.
        b.append("[ ").append(level >= 0 && level < LEVEL_CHARS.length() ? LEVEL_CHARS.charAt(level) : '?')
                .append(" | ").append(LocalDateTime.now().format(TIME))
                .append(" | ").append(service)
                .append(" | ").append(Thread.currentThread().getName())
                .append(" | ").append(sourceName(source)).append(" ] ");
        // Without a format the error's toString is the message, and its stack trace still follows.
        if (format != null) {
            b.append(format(format, args));
        } else if (error != null) {
            b.append(error);
        }
        b.append(System.lineSeparator());
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            b.append(trace);
        }
        return b.toString();
    }

    private static String format(String format, Object[] args) {
        // With no args the format is returned as is, so a plain message that contains % is never
        // parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // On a format mismatch the text is kept and each arg appended after a space, e.g.
            // "x=%d" with "a" gives "x=%d a", so the line is still written.
            StringBuilder b = new StringBuilder(format);
            for (Object arg : args) {
                b.append(" ").append(arg);
            }
            return b.toString();
        }
    }

    private static String sourceName(Object source) {
        if (source == null) {
            return "-";
        }
        // A Class gives its simple name, a String is used as given, and any other object gives its
        // class's simple name.
        if (source instanceof Class) {
            return ((Class<?>) source).getSimpleName();
        }
        if (source instanceof String) {
            return (String) source;
        }
        return source.getClass().getSimpleName();
    }
}
