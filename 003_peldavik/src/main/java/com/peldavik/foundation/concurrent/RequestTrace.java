/*
 * Collects timestamped, per-thread events for one request and renders them as a timing table.
 * record may be called from several threads because events sit in a concurrent deque, and each
 * event captures its thread and time when created. dump appends a final event and logs the table,
 * while toString builds a similar table without adding events. The static logLine and mark write
 * to the current execution context's trace, not to this instance.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.logging.Logging;

import java.util.Arrays;
import java.util.Deque;
import java.util.IllegalFormatException;
import java.util.concurrent.ConcurrentLinkedDeque;

public class RequestTrace {
    private final Deque events;
    private final long startNanos;

    public RequestTrace() {
        this(System.nanoTime());
    }

    /**
     * Lets the start be a nanoTime value taken earlier, so time before construction counts toward
     * the deltas.
     */
    public RequestTrace(long elapsedTimeNanos) {
        this.startNanos = elapsedTimeNanos;
        events = new ConcurrentLinkedDeque<>();
    }

    public void record(String log, Object... arguments) {
        events.add(new TraceEvent(log, arguments));
    }

    public static void logLine(String line) {
        ExecutionContext.traceCurrent(line);
    }

    /** The same as {@link #logLine(String)}. */
    public static void mark(String line) {
        logLine(line);
    }

    public void dump() {
        // Recording "sent" first guarantees the deque is non-empty and that its last event gives
        // the end time for the total.
        record("sent");

        long endNanos = ((TraceEvent) events.getLast()).timeNanos;

        String log = "";
        StringBuilder sb = new StringBuilder();
        long prevEventNanos = startNanos;
        for (TraceEvent entry : (Deque<TraceEvent>) events) {
            // Messages without arguments are used verbatim, so a literal percent sign in them is
            // not parsed; when formatting fails, the raw message and argument list are shown
            // instead.
            try {
                log = (entry.args == null || entry.args.length == 0) ? entry.message :
                                String.format(entry.message, entry.args);
            } catch (IllegalFormatException e) {
                log = entry.message + Arrays.toString(entry.args);
            }
            try {
                // Each row shows thread id, message, time since the previous event and since the
                // start, in microseconds; events at start+1500 ns and start+4000 ns show
                // 1.500/1.500 and 2.500/4.000.
                sb.append(String.format("(%5d) %-60s %10.3f µs  %10.3f µs%n",
                        entry.threadId, log, (entry.timeNanos - prevEventNanos) / 1000f,
                        (entry.timeNanos - startNanos) / 1000f));
            } catch (IllegalFormatException e) {
                sb.append("(%5d) %-60s %10.3f µs  %10.3f µs%n" +
                        entry.threadId + log + (entry.timeNanos - prevEventNanos) / 1000F + (entry.timeNanos - startNanos) / 1000F);
            }
            prevEventNanos = entry.timeNanos;
        }
        sb.append(String.format("%-60s                %10.3f µs%n",
                "total duration (sum)", (endNanos - startNanos) / 1000f));
        Logging.logMessage(Logging.LEVEL_INFO,
                this, "Request trace:\n%s", sb.toString());
    }

    @Override
    public String toString() {
        String log = "";
        // Dividing the nanoTime start by 1,000,000 gives milliseconds on the same arbitrary clock,
        // not wall-clock time.
        StringBuilder sb = new StringBuilder("Request started at " + startNanos / 1000000 + "\n");
        long prevEventNanos = startNanos;
        for (TraceEvent entry : (Deque<TraceEvent>) events) {
            try {
                log = (entry.args == null || entry.args.length == 0) ? entry.message :
                                String.format(entry.message, entry.args);
            } catch (IllegalFormatException e) {
                log = entry.message + Arrays.toString(entry.args);
            }
            sb.append(String.format("(%5d) %-60s %10.3f µs  %10.3f µs%n",
                    entry.threadId, log, (entry.timeNanos - prevEventNanos) / 1000f,
                    (entry.timeNanos - startNanos) / 1000f));
            prevEventNanos = entry.timeNanos;
        }
        return sb.toString();
    }
}
