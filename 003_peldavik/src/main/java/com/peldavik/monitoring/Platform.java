/*
 * Maps a free-text host description to an OsType using case-insensitive substring tests. A null
 * description counts as empty, and UNKNOWN is returned when nothing matches.
 */
package com.peldavik.monitoring;

/** Tells the operating system from a host description (e.g. the contents of /etc/os-release). */
public final class Platform {

    private Platform() {
    }

    public static OsType fromHostInfo(String hostInfo) {
        String info = hostInfo == null ? "" : hostInfo.toLowerCase();
        // Rocky is tested first because its description can also contain "rhel" or "centos", which
        // would otherwise classify it as REDHAT.
        if (info.contains("rocky")) {
            return OsType.ROCKY;
        }
        if (info.contains("red hat") || info.contains("redhat") || info.contains("rhel")
                || info.contains("centos")) {
            return OsType.REDHAT;
        }
        if (info.contains("suse")) {
            return OsType.SUSE;
        }
        if (info.contains("debian") || info.contains("ubuntu")) {
            return OsType.DEBIAN;
        }
        return OsType.UNKNOWN;
    }
}
