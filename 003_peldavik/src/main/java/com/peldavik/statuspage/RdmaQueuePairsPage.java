/*
 * Shows an RDMA RPC server's statistics as a two-column HTML table under a fixed heading, one row
 * per entry of the map that getStatistics returns.
 */
package com.peldavik.statuspage;

import com.peldavik.rdma.RdmaRpcServer;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RdmaQueuePairsPage extends StatusModule {
    /**
     * Queried on every render; the page keeps no copy of the statistics.
     */
    private final RdmaRpcServer queuePairs;

    public RdmaQueuePairsPage(RdmaRpcServer queuePairs) {
        this.queuePairs = queuePairs;
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());
        builder.append("<h2>");
        builder.append("Queue Pairs");
        builder.append("</h2>\n");

        builder.append("<table class=\"mainTable\">\n");
        // The key type is left open, so each key is written through StringBuilder.append(Object),
        // giving its String.valueOf form; values are inserted as given.
        for (Map.Entry<?, String> connectionInfo : queuePairs.getStatistics().entrySet()) {
            builder.append("<tr class=\"mainTable\"><td>");
            builder.append(connectionInfo.getKey());
            builder.append("</td><td>");
            builder.append(connectionInfo.getValue());
            builder.append("</td></tr>");
        }
        builder.append("</table>\n");

        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RDMA Queue Pairs";
    }

    @Override
    public String getPath() {
        return "/verbs";
    }
    @Override
    public boolean isPublic() {
        return false;
    }
}
