package com.peldavik.registry.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Host name forms that compare equal for the same host.
 */
public class HostNames {
    private HostNames() {
    }

    /** The fully qualified lower case name of the host; the name itself, lower case, if it does not resolve. */
    public static String canonicalize(String hostname) {
        String name = hostname.endsWith(".") ? hostname.substring(0, hostname.length() - 1) : hostname;
        try {
            return InetAddress.getByName(name).getCanonicalHostName().toLowerCase(Locale.ROOT);
        } catch (UnknownHostException e) {
            return name.toLowerCase(Locale.ROOT);
        }
    }
}
