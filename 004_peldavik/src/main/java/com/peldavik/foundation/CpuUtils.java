package com.peldavik.foundation;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.SizeFormatter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class CpuUtils {

    /** Matches lines like "NUMA node1 CPU(s):     1,3,5,7,9,11  " and gives the node name ("node1") as a capture. */
    static final Pattern NUMA_CPU_PATTERN = Pattern.compile("NUMA (\\w+) CPU.*");

    private CpuUtils() { }

    public static String getOsNameAndVersion() {
        return com.peldavik.bridge.Bridge.getOsNameAndVersion();
    }

    public static CpuTopology getCpuTopology() {
        try {
            com.peldavik.proto.JNI$CpuInfo info = com.peldavik.bridge.CpuPinning.getCpuTopology();
            return new CpuTopology(info);
        } catch (InvalidProtocolBufferException e) {
            /* Should not happen; or at least it indicates a programming error on our part in this (JNI) module. */
            ErrorReporter.report(e);
            return null;
        }
    }

    /** Parses the list specified in "/sys/class/net/DEVICE/local_cpulist". Returns null on failure or missing device.
     *
     * @param nicName like "eth0"
     */
    public static SortedSet getNicLocalCpus(String nicName) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/" + nicName + "/device/local_cpulist"))) {
            return parseCpuList(reader.readLine());
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Parses a list like "0-23" or "0-7,8,9-11". */
    static SortedSet parseCpuList(String cpuList) {
        final SortedSet set = new TreeSet();
        for (final String rangeString : cpuList.split(",")) {
            final String[] parts = rangeString.split("-");
            if (parts.length == 1) {
                set.add(Integer.parseInt(parts[0])); // only a single index, not a range
            } else if (parts.length == 2) {
                final int firstRangeElement = Integer.parseInt(parts[0]);
                final int lastRangeElement = Integer.parseInt(parts[1]);
                for (int iter = firstRangeElement; iter <= lastRangeElement; iter++) {
                    set.add(iter);
                }
            } else {
                return null; /* failure */
            }
        }
        return set;
    }

    /** Splits "  NUMA node0 CPU(s):     0-3,8-11" at the colon into a string like "0-3,8-11". Returns null on
     * failure which is all input lacking a colon. */
    static String parseCpuValue(String line) {
        final String[] parts = line.split(":");
        if (parts.length == 1) {
            /* no colon, no match */
            return null;
        } else {
            return parts[1].trim();
        }
    }

    /** Parses the maxDirectSize system property, falling back to 1GiB. */
    public static long getMaxDirectSize() {
        try {
            String sizeString = System.getProperty("peldavik.maxDirectSize");
            if (sizeString != null)
                return SizeFormatter.parseSize(sizeString);
        } catch (NumberFormatException e) {
            // fall-through
        }
        Logging.logMessage(Logging.LEVEL_ERROR, CpuUtils.class,
                "Invalid command line, expected -Dpeldavik.maxDirectSize=<size>, configuring 1GiB");
        return 1024 * 1024 * 1024;
    }
}
