/*
 * Renders an RPC server's connections as an HTML table, one row per ConnectionInfo with traffic
 * counters, blocking data and security details, followed by two summary lines. While writing the
 * rows, render sums three totals: connections with no interest ops, pending requests and estimated
 * memory. Text from a connection (endpoint, target, cipher, peer certificate) goes through escape,
 * while numbers and booleans are appended directly.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.pbrpc.server.ConnectionInfo;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.util.DurationFormat;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RpcServerConnectionsPage extends StatusModule {
    /**
     * Queried once per render through getConnections.
     */
    private final RpcServer server;

    public RpcServerConnectionsPage(RpcServer server) {
        this.server = server;
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());

        builder.append("<h2>Connections</h2>");

        // Stays an empty list when the fetch fails, so the table shows only its header row and
        // both summary lines report zero.
        List<ConnectionInfo> userConnections = Collections.emptyList();
        try {
            userConnections = server.getConnections();
        } catch (ConcurrentModificationException e) {
            // Only ConcurrentModificationException is caught; the page then renders with this
            // notice instead of failing, and a reload fetches the list again.
            builder.append(
                    "<p><i>List missing due to concurrent modification, please reload page</i><p>");
        }

        // The header cells follow the same order as the columns written for each connection in the
        // loop below.
        builder.append("\n<table class=\"mainTable\">\n");
        builder.append("<tr class=\"mainTable\"><td>");
        builder.append("Connection endpoint");
        builder.append("</td><td>");
        builder.append("RPC target");
        builder.append("</td><td>");
        builder.append("Total number of requests");
        builder.append("</td><td>");
        builder.append("Pending requests");
        builder.append("</td><td>");
        builder.append("Pending responses");
        builder.append("</td><td>");
        builder.append("Est. memory usage");
        builder.append("</td><td>");
        builder.append("Bytes RX");
        builder.append("</td><td>");
        builder.append("Bytes TX");
        builder.append("</td><td>");
        builder.append("Closed");
        builder.append("</td><td>");
        builder.append("interestOps");
        builder.append("</td><td>");
        builder.append("times blocked");
        builder.append("</td><td>");
        builder.append("blocked for millis");
        builder.append("</td><td>");
        builder.append("keep-alives sent");
        builder.append("</td>");
        // "&#013;" is a carriage-return character reference that breaks the tooltip text into
        // lines.
        builder.append(
                "<td title=\"Connection Security Mode:&#013;"
                + "PLAINTEXT: Plain TCP Socket; &#013;"
                + "AUTHENTICATE: TLS to authenticate, then drop to plaintext (2.x); &#013;"
                + "NEGOTIATE: TLS Cipher Suite decides encryption/plaintext\">Mode</td>");
        builder.append("<td title=\"Connection Encrypted?\">Enc?</td>");
        builder.append("<td title=\"TLS Negotiated Cipher\">Cipher</td>");
        builder.append("<td title=\"TLS Peer Certificate\">Peer Cert</th>");
        builder.append("</tr>");

        // Reset on every render, filled while rows are written, and printed after the table.
        long blocked = 0L;
        long inFlight = 0L;
        long bufferBytes = 0L;
        for (ConnectionInfo connection : userConnections) {
            builder.append("<tr class=\"mainTable\"><td>");
            builder.append(escape(connection.endpoint));
            builder.append("</td><td>");
            builder.append(escape(connection.rpcTarget));
            builder.append("</td><td>");
            builder.append(connection.totalRequests);
            builder.append("</td><td>");
            builder.append(connection.pendingRequests);
            builder.append("</td><td>");
            builder.append(connection.pendingResponses);
            builder.append("</td><td>");
            builder.append(DurationFormat.formatBytes(connection.memoryUsage));
            builder.append("</td><td>");
            builder.append(DurationFormat.formatBytes(connection.bytesReceived));
            builder.append("</td><td>");
            builder.append(DurationFormat.formatBytes(connection.bytesSent));
            builder.append("</td><td>");
            builder.append(connection.closed);
            builder.append("</td><td>");
            builder.append(connection.interestOps);
            builder.append("</td><td>");
            builder.append(connection.timesBlocked);
            builder.append("</td><td>");
            builder.append(connection.blockedMillis);
            builder.append("</td><td>");
            builder.append(connection.keepAlivesSent);
            builder.append("</td><td>");
            // The mode is printed by its enum constant name through name().
            builder.append(connection.security.mode.name());
            builder.append("</td><td>");
            builder.append(connection.security.encrypted);
            builder.append("</td><td style=\"white-space:nowrap;\">");
            builder.append(escape(connection.security.tls.cipher));
            builder.append("</td><td style=\"white-space:nowrap;\">");
            builder.append(escape(connection.security.tls.peerCertificate));
            builder.append("</td>");
            builder.append("</tr>");

            // No interest ops registered means the connection is held back for back-pressure.
            if (connection.interestOps == 0) {
                blocked++;
            }
            // The sums are taken for every listed connection, closed ones included; for example,
            // three connections with interestOps 1, 0, 5 and pending requests 2, 0, 3 give "of
            // which 1 are blocked" and "Total 5 requests in-flight".
            inFlight += connection.pendingRequests;
            bufferBytes += connection.memoryUsage;
        }

        builder.append("</table>");
        builder.append("Total " + userConnections.size() + " connections, of which " + blocked + " are blocked for back-pressure.<br>");
        // Only the summed memory goes through formatBytes; the request total is printed as a raw
        // count.
        builder.append("Total " + inFlight + " requests in-flight with "  + DurationFormat.formatBytes(bufferBytes) + " estimated buffer memory usage.<br>");
        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Connections";
    }

    @Override
    public String getPath() {
        return "/rpc_server_connections";
    }

    /**
     * String.valueOf turns a null field into the text "null" before HTML escaping, so a missing
     * cipher or certificate shows as "null" instead of failing.
     */
    private static String escape(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    @Override
    public boolean isPublic() {
        return false;
    }

}
