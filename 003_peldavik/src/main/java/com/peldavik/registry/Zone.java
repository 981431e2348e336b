/*
 * Holds one snapshot of the DNS zone and answers lookups against it. The constructor turns
 * hostnames into absolute canonical dnsjava names, gives the snapshot a serial from the clock, and
 * records the entry domains. Lookups canonicalize the queried name and either find the first
 * matching ZoneEntry or check the domain set. They build records with the zone TTL and the query
 * name as owner. A null result means the name is not in the zone; an empty list means it is but
 * has no data of that kind.
 */
package com.peldavik.registry;

import static com.google.common.collect.Lists.newLinkedList;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static java.util.Collections.singletonList;

import com.peldavik.foundation.TimeSync;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.TextParseException;

class Zone {
    /**
     * Used to convert a system timestamp into a smaller serial number so that we can fit it into
     * an <tt>int</tt> (32 bits). Timestamp is in seconds.
     */
    static int serialEpoch = 1585322021;

    /**
     * Seconds, used as the TTL of every record the lookups build; the empty zone uses 0.
     */
    private final long ttl;
    /**
     * Seconds since serialEpoch at construction; the empty zone uses 1.
     */
    private int serial;
    private Name primaryName;
    private Name adminName;
    private List<Name> nameServers;
    private List<ZoneEntry> entries;
    /**
     * Domains of all entries. NS and SOA lookups answer only names found here, whereas A and AAAA
     * lookups go through ZoneEntry matching.
     */
    private Set entryNames;

    /**
     * Create an empty zone that answers no names.
     */
    Zone() {
        // All collections are empty, so every lookup returns null and the handler answers
        // NXDOMAIN.
        this.ttl = 0;
        this.serial = 1;
        this.primaryName = Name.root;
        this.adminName = Name.root;
        this.nameServers = Collections.emptyList();
        this.entries = Collections.emptyList();
        this.entryNames = Collections.emptySet();
    }

    /**
     * @param primaryServer
     *            hostname of the primary nameserver of this zone
     * @param adminName
     *            mailbox of the zone administrator
     * @param entries
     *            entries served by this zone
     * @param nameServers
     *            hostnames of the nameservers of this zone
     */
    Zone(long ttl, String primaryServer, String adminName,
            List<ZoneEntry> entries, Collection<String> nameServers)
            throws TextParseException, NameTooLongException {
        this.ttl = ttl;
        // The serial is fixed for the life of this object, so each rebuilt zone gets its own
        // number from the clock.
        this.serial = computeSerial();
        // An unparseable primary server or admin name does not fail construction; the root name is
        // used instead. Nameserver names are not caught this way and make the constructor throw.
        try {
            this.primaryName = toAbsoluteName(primaryServer);
        } catch (Throwable e) {
            this.primaryName = Name.root;
        }
        try {
            this.adminName = toAbsoluteName(adminName);
        } catch (Throwable e) {
            this.adminName = Name.root;
        }
        this.entries = entries;
        this.nameServers = toAbsoluteNames(nameServers);
        this.entryNames = new HashSet<>();
        for (ZoneEntry entry : entries) {
            this.entryNames.add(entry.domain);
        }
    }

    private int computeSerial() {
        // Example: a clock of (serialEpoch + 3600) * 1000 ms gives serial 3600. Subtracting the
        // epoch keeps the seconds count small enough for the int cast.
        int s = (int) (TimeSync.getMillis() / 1000 - serialEpoch);
        assert s > 0 : s;
        return s;
    }

    int getSerial() {
        assert serial > 0;
        return serial;
    }

    /**
     * Compares names, entries and nameservers but neither ttl nor serial, which lets the handler
     * keep its current zone when a rebuilt one has the same content.
     */
    boolean isSameAs(Zone other) {
        return primaryName.equals(other.primaryName)
                && adminName.equals(other.adminName)
                && entries.equals(other.entries)
                && nameServers.equals(other.nameServers);
    }

    /**
     * Linear scan in list order; the first matching entry wins, so list order decides between
     * overlapping entries.
     */
    ZoneEntry findEntry(Name name) {
        for (ZoneEntry entry : entries) {
            if (entry.matches(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Matching uses the canonical absolute form, but the records carry the name as asked, so the
     * answer owner equals the question. Example: Api.Example.com without a trailing dot is matched
     * in lower case with the root label appended.
     */
    List lookupIPv4(Name name) throws TextParseException, NameTooLongException {
        Name absoluteName = canonicalizeAbsolute(name);
        List<Record> answer = new ArrayList<>();
        ZoneEntry entry = findEntry(absoluteName);
        if (entry == null) {
            return null;
        }
        for (InetAddress ip : entry.ipv4Addresses) {
            answer.add(new ARecord(name, DClass.IN, ttl, ip));
        }
        return answer;
    }

    List lookupIPv6(Name name) throws TextParseException, NameTooLongException {
        Name absoluteName = canonicalizeAbsolute(name);
        List<Record> answer = new ArrayList<>();
        ZoneEntry entry = findEntry(absoluteName);
        if (entry == null) {
            return null;
        }
        for (InetAddress ip : entry.ipv6Addresses) {
            answer.add(new AAAARecord(name, DClass.IN, ttl, ip));
        }
        return answer;
    }

    /**
     * Returns one NS record per directory host when the name is an entry domain. Otherwise it
     * returns null, which the handler turns into an empty answer if an entry still matches and
     * into NXDOMAIN if none does.
     */
    List lookupNameServers(Name name) throws TextParseException, NameTooLongException {
        Name absoluteName = canonicalizeAbsolute(name);
        if (!entryNames.contains(absoluteName)) {
            return null;
        }
        List<Record> answer = newLinkedList();
        for (Name ns : nameServers) {
            answer.add(new NSRecord(name, DClass.IN, ttl, ns));
        }
        return answer;
    }

    List lookupSoa(Name name) throws TextParseException, NameTooLongException {
        Name absoluteName = canonicalizeAbsolute(name);
        if (!entryNames.contains(absoluteName)) {
            return null;
        }
        // SOARecord takes refresh, retry, expire and minimum in seconds: 2 hours, 1 hour, 14 days
        // and 1 hour.
        return singletonList(new SOARecord(name, DClass.IN, ttl, primaryName, adminName, getSerial(),
                7200, 3600, 1209600, 3600));
    }

    /**
     * Logs the name that failed and rethrows, so a single bad nameserver hostname fails the whole
     * zone.
     */
    private static List<Name> toAbsoluteNames(Collection<String> names)
            throws TextParseException, NameTooLongException {
        List<Name> result = new ArrayList<>();
        for (String name : names) {
            try {
                result.add(toAbsoluteName(name));
            } catch (NameTooLongException | TextParseException e) {
                logMessage(LEVEL_INFO, Zone.class, "DNS: Could not make absolute %s %s", name, e);
                throw e;
            }
        }
        return result;
    }

    /**
     * canonicalize lowercases the labels. A relative name then gets the root label appended, which
     * can exceed the length limit and throw NameTooLongException.
     */
    private static Name canonicalizeAbsolute(Name name) throws NameTooLongException {
        if (!name.isAbsolute()) {
            return Name.concatenate(name.canonicalize(), Name.root);
        }
        return name.canonicalize();
    }

    /**
     * Same steps as canonicalizeAbsolute but parses text first; Name.fromString throws
     * TextParseException on malformed input.
     */
    private static Name toAbsoluteName(String name) throws TextParseException, NameTooLongException {
        Name parsed = Name.fromString(name);
        if (!parsed.isAbsolute()) {
            return Name.concatenate(parsed.canonicalize(), Name.root);
        }
        return parsed.canonicalize();
    }
}
