package com.peldavik.instrumentation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A release version major.minor[.patch], as in "3.25 (4fbbd59204)". Anything after the numbers is
 * ignored.
 */
public class Version {
    private static final Pattern VERSION = Pattern.compile("\\s*(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /** The version at the start of text, or null if it does not start with major.minor. */
    public static Version parse(String text) {
        Matcher m = text == null ? null : VERSION.matcher(text);
        if (m == null || !m.matches()) {
            return null;
        }
        try {
            return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isOlderThan(Version other) {
        if (major != other.major) {
            return major < other.major;
        }
        if (minor != other.minor) {
            return minor < other.minor;
        }
        return patch < other.patch;
    }

    @Override
    public String toString() {
        return major + "." + minor + (patch == 0 ? "" : "." + patch);
    }
}
