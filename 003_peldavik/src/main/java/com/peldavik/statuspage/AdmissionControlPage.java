/*
 * Renders an HTML status page for an RPC server's admission control: first the server's
 * admission-control info as a list table, then one table row per socket worker with its connection
 * count, memory usage, memory share limit and blocked connections. The whole page is built in one
 * StringBuilder and written to the response only at the end, so a failure before writeHtml sends
 * nothing.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Lists;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.server.SocketWorkerInfo;
import com.peldavik.util.DurationFormat;

import java.util.ConcurrentModificationException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdmissionControlPage extends StatusModule {
    /**
     * Source of both sections; the page keeps no state of its own, so each request reads fresh
     * values from this server.
     */
    private final RpcServer admissionControl;

    public AdmissionControlPage(RpcServer admissionControl) {
        this.admissionControl = admissionControl;
    }

    @Override
    public void render(String prefix, HttpServletRequest request,
            HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        HtmlWriter.writeHeader(builder, getTitle());

        builder.append("<h2>Admission Control</h2>");

        builder.append(HtmlTables.listTable(admissionControl.getAdmissionControlInfo(), false));

        builder.append("<h2>Socket Worker</h2>");
        // Starts as an empty list so that, when fetching the workers fails, the table and worker
        // total still render with zero rows and "Total 0 worker threads".
        List<SocketWorkerInfo> userConnections = Lists
                .newArrayList();
        try {
            userConnections = admissionControl.getSocketWorkers();
        } catch (ConcurrentModificationException e) {
            builder.append(
                    "<p><i>List missing due to concurrent modification</i><p>");
        }

        builder.append("\n<table class=\"mainTable\">\n");
        builder.append("<tr class=\"mainTable\"><td>");
        builder.append("Number of active connections");
        builder.append("</td><td>");
        builder.append("Global memory usage");
        builder.append("</td><td>");
        builder.append("Global memory share limit");
        builder.append("</td><td>");
        builder.append("Blocked connections");
        builder.append("</td></tr>");

        // One row per worker; both byte columns go through DurationFormat.formatBytes, while the
        // connection count is appended as is.
        for (SocketWorkerInfo connection : userConnections) {
            builder.append("<tr class=\"mainTable\"><td>");
            builder.append(connection.activeConnections);
            builder.append("</td><td>");
            builder.append(DurationFormat.formatBytes(connection.memoryUsage));
            builder.append("</td><td>");
            builder.append(DurationFormat.formatBytes(connection.memoryShareLimit));
            builder.append("</td><td>");

            // Each blocked entry is followed by a line break, so an empty list leaves this cell
            // blank.
            for (String blockedAction : connection.blockedConnections) {
                builder.append(blockedAction + "<br>\n");
            }
            builder.append("</td></tr>");
        }
        builder.append("</table>");
        // Counts the rows just written, which is the number of workers, not the number of active
        // connections.
        builder.append("Total " + userConnections.size() + " worker threads");
        builder.append("<br>");
        HtmlWriter.writeFooter(builder);
        HtmlWriter.writeHtml(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "RPC Server Admission Control";
    }

    @Override
    public String getPath() {
        return "/rpc_server_admission_control";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
