/*
 * Writes a heap dump through the platform HotSpot diagnostic MXBean, failing with an IOException
 * when that bean is unavailable.
 */
package com.peldavik.foundation.heapdump;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

public class HeapDumper {

    private static final HotSpotDiagnosticMXBean diagnosticBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    static final String hprofExtension = ".hprof";

    public static void dumpHeapFile(String filename, boolean onlyLive) throws IOException {
        // The suffix is checked only with assertions enabled; HeapDumpTask always builds names
        // ending in it.
        assert (filename.endsWith(hprofExtension)) : "filename must have .hprof extension: " + filename;
        if (diagnosticBean == null) {
            throw new IOException("No instance of HotSpotDiagnosticMXBean exists.");
        }
        diagnosticBean.dumpHeap(filename, onlyLive);
    }
}
