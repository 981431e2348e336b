package com.peldavik.instrumentation;

import com.google.common.base.Charsets;
import com.peldavik.foundation.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Queries the NTP synchronization status of the system clock.
 */
class NtpStatus {
    private static final String ntpstatusPath = "/usr/bin/ntpstat";
    /**
     * chronyc is tried first. A non-zero exit code or an exception falls through to ntpstat.
     */
    private static final String[] chronycCommand = {"chronyc", "tracking"};
    private static final Pattern withinMsPattern =
        Pattern.compile("within (\\d+) ms");
    /**
     * This captures the offset in seconds, e.g. "System time : 0.0025 seconds fast of NTP time".
     * The fast and slow directions are not distinguished.
     */
    private static final Pattern systemTimeOffsetPattern =
        Pattern.compile("System time.*: (\\d+(\\.\\d+)?) seconds.*of NTP time");
    /**
     * A reference ID made only of zeros means chrony is running off the local system clock.
     */
    private static final Pattern referenceIdPattern =
        Pattern.compile("Reference ID\\s+:\\s+0+\\s.*");

    private static final int statusSynced = 0;
    private static final int statusError = 2;
    /**
     * The ntpstat exit codes are negated on return, so exit 1 becomes -1 (unsynced) and exit 2
     * becomes -2 (retryable error).
     */
    public static final int statusUnsynced = 1;

    /**
     * Returns the current local (NTP synchronized) clock offset.
     *
     * Attempts to query the NTP offset using chronyd, then using ntpstat.
     * <0 means error (the absolute value is the error code).  More specifically, -2 is a recoverable/retryable
     * error condition (like can't get status or can't parse status), while -1 is
     * unsynced, i.e. we are running unsynced off the system clock.
     *
     * >= 0 is the number of milliseconds the clock is unsynced, e.g. 0 (zero) means it is synced.
     */
    static int getNtpOffsetMillis() {
        Process chronyProc = null;
        try {
            // The exit code is read before the output is parsed. Only exit 0 leads to parsing
            // chronyc's output.
            chronyProc = Runtime.getRuntime().exec(chronycCommand);
            int returnCode = chronyProc.waitFor();
            switch (returnCode) {
                case statusSynced:
                    return parseSystemTimeMs(chronyProc.getInputStream());
                default:
                    // OK, attempt ntpstat
            }
        } catch (Exception e) {
            // try ntpstat next and only if everything fails report error
            Logging.logMessage(Logging.LEVEL_DEBUG, NtpStatus.class,
                "Error while executing command '%s': %s", chronycCommand, e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return -2;
            }
        } finally {
            if (chronyProc != null) {
                closeProcess(chronyProc);
            }
        }

        Process ntpProc = null;
        try {
            ntpProc = Runtime.getRuntime().exec(ntpstatusPath);
            int returnCode = ntpProc.waitFor();
            switch (returnCode) {
                case statusSynced:
                    return parseWithinMs(ntpProc.getInputStream());
                default:
                    assert returnCode > 0; // non-zero error codes
                    // For example, ntpstat exit code 1 yields -1 and exit code 2 yields -2.
                    return -returnCode;
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, NtpStatus.class,
                "Error while executing command '%s': %s", ntpstatusPath, e.getMessage());
            // Failure to run or parse ntpstat is reported as the retryable -2.
            return -2;
        } finally {
            if (ntpProc != null) {
                closeProcess(ntpProc);
            }
        }
    }

    private static void closeProcess(Process proc) {
        try {
            proc.getOutputStream().close();
        } catch (IOException ignored) {
        }
        try {
            proc.getInputStream().close();
        } catch (IOException ignored) {
        }
        try {
            proc.getErrorStream().close();
        } catch (IOException ignored) {
        }
        proc.destroy();
    }

    /**
     * Parses the {@code output} of {@code ntpstat} and returns the number of millis with which
     * the system clock is allowed to be off.
     *
     * @param output Output as produced by {@code ntpstat}.
     *
     * @return The number of millis with which the system clock is allowed to be off.
     *
     * @throws IOException
     */
    static int parseWithinMs(InputStream output) throws IOException {
        return parseOffset(output, withinMsPattern);
    }

    static int parseSystemTimeMs(InputStream output) throws IOException {
        return parseOffset(output, systemTimeOffsetPattern);
    }

    /**
     * The first line matching either the reference-ID pattern or the delta pattern decides the
     * result. If no line matches, the result is -2. The reader, and with it the stream, is closed
     * on return.
     */
    private static int parseOffset(InputStream output, Pattern deltaMatcher) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(output, Charsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Matcher refIdMatcher = referenceIdPattern.matcher(line);
                if (refIdMatcher.matches()) {
                    // chronyc outputs "0.0.0.0" as driver reference for the system clock
                    return -1;
                }
                Matcher m = deltaMatcher.matcher(line);
                if (m.find()) {
                    if (deltaMatcher == systemTimeOffsetPattern) {
                        // The value is truncated to whole milliseconds, e.g. 0.0025 s becomes 2
                        // ms.
                        return (int) (Double.parseDouble(m.group(1))*1000.);
                    } else if (deltaMatcher == withinMsPattern) {
                        return Integer.parseInt(m.group(1));
                    }
                    // Patterns are compared by identity, so only the two constants above are
                    // accepted.
                    throw new UnsupportedOperationException("DeltaMatcher " + deltaMatcher.toString() +
                                                            " is not supported");
                }
            }
        }
        return -2;
    }
}
