package com.peldavik.monitoring;

import com.google.common.base.Charsets;
import com.peldavik.foundation.logging.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks if the NTP client on the machine is sync.
 */
class NtpOffsetProbe {

    private final static String ntpstatPath = "/usr/bin/ntpstat";
    private static final String[] chronycCommand = {"chronyc", "tracking"};
    private final static Pattern ntpstatOffsetPattern = Pattern.compile("within (\\d+) ms");
    private final static Pattern chronyOffsetPattern = Pattern.compile("System time.*: (\\d+(\\.\\d+)?) seconds.*of NTP time");
    /**
     * Matches a chrony reference ID consisting only of zeros; parsing then ends with -1.
     */
    private final static Pattern referenceIdPattern = Pattern.compile("Reference ID\\s+:\\s+0+\\s.*");
    /**
     * offsetError is returned negated, so "no usable offset" is reported as -2.
     */
    private final static int offsetUnknown = 0;
    private final static int offsetError = 2;
    public final static int offsetSynced = 1;

    /**
     * Returns the offset to NTP time in milliseconds, trying chrony first and ntpstat second.
     * -1: reference ID of all zeros reported
     * -2: the command could not be run, or its output held no offset
     * other negative values: the negated exit code of ntpstat
     */
    static int queryNtpOffset() {
        try {
            Process p = Runtime.getRuntime().exec(chronycCommand);
            // chronyc is used only when it exits with 0. If its output then holds no offset, the
            // method returns -2 without trying ntpstat.
            if (p.waitFor() == 0) {
                return parseChronyOffset(p.getInputStream());
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, NtpOffsetProbe.class,
                    "Error while executing command '%s': %s", chronycCommand,
                    e.getMessage());
        }
        // Reached when chronyc exits non-zero or cannot be started.
        try {
            Process p = Runtime.getRuntime().exec(ntpstatPath);
            int returnCode = p.waitFor();
            if (returnCode == 0) {
                return parseNtpstatOffset(p.getInputStream());
            } else {
                // Checked only when assertions are enabled. Otherwise any non-zero code is
                // returned negated.
                assert (returnCode > 0);
                // For example, ntpstat exiting with 1 yields -1, the same value as a zero
                // reference ID.
                return -returnCode;
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, NtpOffsetProbe.class, "Error while executing command '%s': %s",
                    ntpstatPath, e.getMessage());
            return -offsetError;
        }
    }

    static int parseNtpstatOffset(InputStream stdInput) throws IOException {
        return parseOffsetLine(stdInput, ntpstatOffsetPattern);
    }

    static int parseChronyOffset(InputStream stdInput) throws IOException {
        return parseOffsetLine(stdInput, chronyOffsetPattern);
    }

    /**
     * Parses the offset between the Clock on the machine and the NTP server.
     *
     * @return -1 for a reference ID of all zeros, -2 if no offset was found, otherwise the offset in milliseconds
     */
    private static int parseOffsetLine(InputStream stdInput, Pattern pattern) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stdInput, Charsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Checked before the offset pattern on every line, so an all-zero reference ID
                // appearing before the offset line yields -1.
                if (referenceIdPattern.matcher(line).matches()) {
                    return -1;
                }
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // Compared by identity, so only the two static patterns above are accepted.
                    // Any other pattern throws once a line matches.
                    if (pattern == chronyOffsetPattern) {
                        double seconds = Double.parseDouble(matcher.group(1));
                        // The cast truncates, e.g. 0.0123456 s gives 12 ms. The pattern admits no
                        // sign, so the result is never negative, and very large values are clamped
                        // to Integer.MAX_VALUE.
                        int ms = (int) (seconds * 1000);
                        return ms;
                    } else if (pattern == ntpstatOffsetPattern) {
                        return Integer.parseInt(matcher.group(1));
                    } else {
                        throw new UnsupportedOperationException("DeltaMatcher " + pattern.toString() + " is not supported");
                    }
                }
            }
        }
        // Reached when no line matched, including on empty output.
        return -offsetError;
    }

}
