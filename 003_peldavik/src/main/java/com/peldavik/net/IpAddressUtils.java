package com.peldavik.net;

import com.google.common.net.InetAddresses;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and masking of IP address literals; nothing here does a DNS lookup.
 */
public final class IpAddressUtils {

    /** Candidate tokens; only those that are IP literals are replaced. */
    private static final Pattern CANDIDATE = Pattern.compile("(?<![\\w:.])[0-9a-fA-F:.]*[:.][0-9a-fA-F:.]*(?![\\w:.])");

    private IpAddressUtils() {
    }

    public static boolean isInet4Address(String address) {
        return InetAddresses.isInetAddress(address) && InetAddresses.forString(address) instanceof Inet4Address;
    }

    public static boolean isInet6Address(String address) {
        return InetAddresses.isInetAddress(address) && InetAddresses.forString(address) instanceof Inet6Address;
    }

    /** Replaces every IP address literal in the text, e.g. to hide addresses in a public error page. */
    public static String replaceAllIpMatches(String text, String replacement) {
        Matcher m = CANDIDATE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group();
            String core = token.replaceAll("\\.+$", "");
            int colon = core.lastIndexOf(':');
            String masked = token;
            if (InetAddresses.isInetAddress(core)) {
                masked = replacement + token.substring(core.length());
            } else if (colon > 0 && isInet4Address(core.substring(0, colon))) {
                // address:port
                masked = replacement + token.substring(colon);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(masked));
        }
        m.appendTail(out);
        return out.toString();
    }
}
