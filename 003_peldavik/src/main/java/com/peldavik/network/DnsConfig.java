/*
 * Reads the host's name servers and search domains from /etc/resolv.conf into two read-only lists,
 * built once by getDefault and afterwards only handed out by the getters. If the file cannot be
 * read, the result has both lists empty instead of an exception.
 */
package com.peldavik.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host's DNS resolver settings: name servers and search domains from /etc/resolv.conf.
 */
public final class DnsConfig {

    private static final Path RESOLV_CONF = Paths.get("/etc/resolv.conf");

    private final List<String> nameServers;
    private final List<String> searchDomains;

    private DnsConfig(List<String> nameServers, List<String> searchDomains) {
        this.nameServers = Collections.unmodifiableList(nameServers);
        this.searchDomains = Collections.unmodifiableList(searchDomains);
    }

    /** The settings of /etc/resolv.conf; empty lists if it cannot be read. */
    public static DnsConfig getDefault() {
        List<String> servers = new ArrayList<>();
        List<String> search = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(RESOLV_CONF)) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 1 && f[0].equals("nameserver")) {
                    // Only the second field is kept; anything after it on a nameserver line is
                    // ignored.
                    servers.add(f[1]);
                } else if (f.length > 1 && (f[0].equals("search") || f[0].equals("domain"))) {
                    // Every word after the keyword is added, so "search a b" adds both a and b,
                    // and domain lines feed the same list without removing duplicates.
                    search.addAll(Arrays.asList(f).subList(1, f.length));
                }
            }
        } catch (IOException e) {
            // no resolver settings
        }
        return new DnsConfig(servers, search);
    }

    public List<String> getNameServers() {
        return nameServers;
    }

    public List<String> getSearchDomains() {
        return searchDomains;
    }
}
