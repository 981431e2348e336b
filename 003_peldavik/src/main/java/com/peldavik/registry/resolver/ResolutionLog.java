/*
 * Keeps a bounded, newest-first text log of resolver lookups and renders it as an HTML fragment.
 * Each record method builds a target string for its own kind of lookup and passes it, with the
 * result, to one synchronized method. That method stamps the entry with the TimeSync clock and
 * trims the oldest entries. getLogHtml takes the same lock, so a page render never sees the deque
 * halfway through an update.
 */
package com.peldavik.registry.resolver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.RESOLVER$NetworkEndpoint;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * The most recent resolutions, for the resolver status page: what was asked for and which
 * endpoints it resolved to.
 */
class ResolutionLog {
    /**
     * Adding the 101st entry drops the oldest one, so the page shows at most 100 lines.
     */
    private static final int MAX_ENTRIES = 100;

    private final Deque<String> entries = new ArrayDeque<>();

    /**
     * A null result prints as "not resolved". Any other value, including an empty list, prints
     * through String.valueOf, for example "[]".
     */
    private synchronized void record(String kind, String target, Object result) {
        entries.addFirst(new Date(TimeSync.getMillis()) + " " + kind + " " + target + " -> "
                + (result == null ? "not resolved" : String.valueOf(result)));
        while (entries.size() > MAX_ENTRIES) {
            entries.removeLast();
        }
    }

    void recordServiceUuid(String serviceUuid, List endpoints) {
        record("service", serviceUuid, endpoints);
    }

    void recordDevice(String device, List endpoints) {
        record("device", device, endpoints);
    }

    void recordVolume(String volumeUuid, List services) {
        record("volume", volumeUuid, services);
    }

    void recordReplicas(String forwardingTarget, List endpoints) {
        record("replicas", forwardingTarget.isEmpty() ? "(local)" : forwardingTarget, endpoints);
    }

    void recordSelection(List endpoints, InetAddress preferredIp, InetAddress callerAddress, boolean lanAndWan,
            RESOLVER$NetworkEndpoint selected) {
        record("selection", "from " + endpoints + " for " + callerAddress + " (preferred " + preferredIp
                + (lanAndWan ? ", LAN/WAN enforced" : "") + ")", selected);
    }

    synchronized String getLogHtml() {
        StringBuilder html = new StringBuilder("<h3>Recent resolutions</h3>\n<pre>");
        for (String entry : entries) {
            html.append(HtmlEscapers.htmlEscaper().escape(entry)).append('\n');
        }
        return html.append("</pre>\n").toString();
    }
}
