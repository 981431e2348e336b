package com.peldavik.foundation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Describes the host's operating system.
 */
public final class HostInfo {

    private static final Path OS_RELEASE = Paths.get("/etc/os-release");

    private HostInfo() {
    }

    /** The PRETTY_NAME of /etc/os-release (e.g. "Ubuntu 22.04.4 LTS"), else the JVM's OS name and version. */
    public static String getDescription() {
        try {
            for (String line : Files.readAllLines(OS_RELEASE)) {
                if (line.startsWith("PRETTY_NAME=")) {
                    return line.substring("PRETTY_NAME=".length()).replace("\"", "").trim();
                }
            }
        } catch (IOException e) {
            // fall back to the JVM's view
        }
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
