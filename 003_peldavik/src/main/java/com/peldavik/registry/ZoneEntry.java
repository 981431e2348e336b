package com.peldavik.registry;

import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * One name of the DNS zone and its addresses. An exact entry answers its name only; a wildcard
 * entry answers its name and every name below it.
 */
class ZoneEntry {
    final MatchType matchType;
    /** Absolute and lower case. */
    final Name domain;
    final List<InetAddress> ipv4Addresses;
    final List<InetAddress> ipv6Addresses;

    /**
     * @param host the first label(s), empty for none, e.g. "api"
     * @param domainName the domain the host is in, e.g. "example.com"
     */
    ZoneEntry(MatchType matchType, String host, String domainName, Collection<InetAddress> ipv4Addresses,
            Collection<InetAddress> ipv6Addresses) throws TextParseException {
        this.matchType = matchType;
        Name name = Name.fromString(host.isEmpty() ? domainName : host + "." + domainName, Name.root);
        this.domain = name.canonicalize();
        this.ipv4Addresses = new ArrayList<>(ipv4Addresses);
        this.ipv6Addresses = new ArrayList<>(ipv6Addresses);
    }

    /** @param name absolute and lower case */
    boolean matches(Name name) {
        return matchType == MatchType.EXACT ? name.equals(domain) : name.subdomain(domain);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZoneEntry)) {
            return false;
        }
        ZoneEntry other = (ZoneEntry) o;
        return matchType == other.matchType && domain.equals(other.domain)
                && ipv4Addresses.equals(other.ipv4Addresses) && ipv6Addresses.equals(other.ipv6Addresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matchType, domain, ipv4Addresses, ipv6Addresses);
    }
}
