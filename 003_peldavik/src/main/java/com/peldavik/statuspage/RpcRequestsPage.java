/*
 * Builds an HTML report from two snapshots the RPC server hands out on each render: one table row
 * per socket worker, then the pending totals and a table of busy connections. The page is rebuilt
 * from scratch every time, and no state is kept beyond the server reference.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.pbrpc.server.ConnectionInfo;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.foundation.pbrpc.server.SocketWorkerInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The requests the RPC server is working on: per socket worker its connections and buffer memory
 * (with the connections blocked on the memory share), and the open connections that have requests
 * or responses pending, most pending first.
 */
public class RpcRequestsPage extends StatusModule {

  private final RpcServer server;

  public RpcRequestsPage(RpcServer server) {
    this.server = server;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());

    page.append("<h2>Socket workers</h2>\n<table class=\"mainTable\">\n<tr class=\"mainTable\">"
        + "<th>#</th><th>Connections</th><th>Memory</th><th>Memory share limit</th>"
        + "<th>Blocked connections</th></tr>\n");
    // Row numbers are positions in this iteration, starting at 0, not ids held by the server.
    int index = 0;
    for (SocketWorkerInfo worker : server.getSocketWorkers()) {
      // The blocked connections are joined with comma and space and escaped as one string, so an
      // empty list leaves the cell empty.
      page.append("<tr class=\"mainTable\"><td>").append(index++).append("</td><td>")
          .append(worker.activeConnections).append("</td><td>").append(worker.memoryUsage)
          .append("</td><td>").append(worker.memoryShareLimit).append("</td><td>")
          .append(escape(String.join(", ", worker.blockedConnections))).append("</td></tr>\n");
    }
    page.append("</table>\n");

    List<ConnectionInfo> busy = new ArrayList<>();
    // Both totals include closed connections, so they can exceed the sums of the rows in the table
    // below.
    long pendingRequests = 0;
    long pendingResponses = 0;
    for (ConnectionInfo connection : server.getConnections()) {
      pendingRequests += connection.pendingRequests;
      pendingResponses += connection.pendingResponses;
      // A connection is listed only while it is open and has something pending. For example, 0
      // requests with 2 responses qualifies, and 0 with 0 does not.
      if (!connection.closed && connection.pendingRequests + connection.pendingResponses > 0) {
        busy.add(connection);
      }
    }
    // Sorted descending by pending requests plus responses. List.sort is stable, so ties keep
    // server order: sums 3, 7, 3 print as 7, 3, 3.
    busy.sort(Comparator.comparingInt(
        (ConnectionInfo c) -> c.pendingRequests + c.pendingResponses).reversed());
    page.append("<h2>Pending</h2>\n").append(pendingRequests).append(" requests, ")
        .append(pendingResponses).append(" responses<br>\n");
    page.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Endpoint</th>"
        + "<th>Last target</th><th>Pending requests</th><th>Pending responses</th>"
        + "<th>Total requests</th><th>Blocked (ms)</th></tr>\n");
    for (ConnectionInfo connection : busy) {
      page.append("<tr class=\"mainTable\"><td>").append(escape(connection.endpoint))
          .append("</td><td>").append(escape(connection.rpcTarget)).append("</td><td>")
          .append(connection.pendingRequests).append("</td><td>")
          .append(connection.pendingResponses).append("</td><td>")
          .append(connection.totalRequests).append("</td><td>")
          .append(connection.blockedMillis).append("</td></tr>\n");
    }
    page.append("</table>\n");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  /**
   * String.valueOf lets a null field print as the text null rather than reaching the escaper as
   * null.
   */
  private static String escape(String text) {
    return HtmlEscapers.htmlEscaper().escape(String.valueOf(text));
  }

  @Override
  public String getTitle() {
    return "RPC Requests";
  }

  @Override
  public String getPath() {
    return "/rpc_requests";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
