/*
 * Writes a JVM heap dump to a file whose path is built from a configured directory, a label and
 * the current process id. forLabel reads the directory and the live-objects flag from constants
 * and names the file as app name, label and pid joined by dots. run then creates the directory if
 * needed and passes the full ".hprof" path to HeapDumper.
 */
package com.peldavik.foundation.heapdump;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

public class HeapDumpTask {

    private static final StringConstant directoryPath = new StringConstant("foundation.heapDump.directoryPath", "/var/lib/examplefs/heapdumps");
    private static final BooleanConstant onlyLiveObjects = new BooleanConstant("foundation.heapDump.onlyLiveObjects", false);

    private static final String appName = "examplefs";
    private static final String unknownPid = "unknown_pid";

    private final File directory;
    private final String fileName;
    private final boolean onlyLive;

    public HeapDumpTask(File directory, String fileName, boolean onlyLive) {
        this.directory = directory;
        // Holds the full path: the directory with exactly one trailing slash, the name, then
        // ".hprof", e.g. "/tmp" plus "examplefs.gc.123" gives "/tmp/examplefs.gc.123.hprof".
        this.fileName = withTrailingSlash(directory.getAbsolutePath()) + fileName + HeapDumper.hprofExtension;
        this.onlyLive = onlyLive;
    }

    private static String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    public static HeapDumpTask forLabel(String label) {
        return new HeapDumpTask(new File(directoryPath.get()), buildFileName(label), onlyLiveObjects.get());
    }

    private static String buildFileName(String label) {
        StringBuilder sb = new StringBuilder();
        sb.append(appName);
        sb.append('.');
        sb.append(label);
        sb.append('.');
        sb.append(processId());

        return sb.toString();
    }

    // Takes the part of the runtime name before '@' as the process id
    private static String processId() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        // A runtime name such as "1234@host" yields "1234"; the placeholder is used only when the
        // split yields no parts.
        String[] pidAndHost = runtimeName.split("@");
        return pidAndHost.length > 0 ? pidAndHost[0] : unknownPid;
    }

    public void run() throws IOException {
        if (!directory.exists()) {
            // mkdirs also creates any missing parent directories.
            directory.mkdirs();
        }

        try {
            HeapDumper.dumpHeapFile(fileName, onlyLive);
        } catch (IOException e) {
            // Rethrows with the target path added to the message so the failing file is visible.
            throw new IOException("Failed to generate heap dump file " + fileName + ": " + e.getMessage());
        }
    }
}
