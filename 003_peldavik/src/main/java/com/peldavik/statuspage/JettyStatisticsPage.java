/*
 * Renders one key/value table from two Jetty statistics sources: request and response counts come
 * from the StatisticsHandler, connection counts and byte totals from the ConnectionStatistics.
 * Each render reads the current counters, so the page is a snapshot taken when it is requested.
 * Both objects come in through the constructor and are used without a null check.
 */
package com.peldavik.statuspage;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.server.handler.StatisticsHandler;

/**
 * Shows the request and connection statistics of the service's HTTP server.
 */
public class JettyStatisticsPage extends StatusModule {

  /**
   * Counters of handled requests; also the source of the response byte total shown as Bytes sent.
   */
  private final StatisticsHandler requests;
  private final ConnectionStatistics connections;

  public JettyStatisticsPage(StatisticsHandler requests, ConnectionStatistics connections) {
    this.requests = requests;
    this.connections = connections;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    // LinkedHashMap keeps the rows in the order they are put here, which is the order shown.
    Map<String, String> stats = new LinkedHashMap<>();
    stats.put("Statistics since (ms)", Long.toString(requests.getStatsOnMs()));
    stats.put("Requests", Integer.toString(requests.getRequests()));
    stats.put("Active requests (max)", requests.getRequestsActive() + " (" + requests.getRequestsActiveMax() + ")");
    // Five counts joined by slashes in status-class order, e.g. 0/950/12/30/1 for 950 responses in
    // the 2xx class.
    stats.put("Responses 1xx/2xx/3xx/4xx/5xx", requests.getResponses1xx() + "/" + requests.getResponses2xx()
        + "/" + requests.getResponses3xx() + "/" + requests.getResponses4xx() + "/" + requests.getResponses5xx());
    // The mean is a double printed with one decimal and the max a whole number, e.g. "3.4 / 87".
    stats.put("Request time mean / max (ms)", String.format("%.1f / %d", requests.getRequestTimeMean(),
        requests.getRequestTimeMax()));
    stats.put("Bytes sent", Long.toString(requests.getResponsesBytesTotal()));
    stats.put("Connections (open / max)", connections.getConnections() + " ("
        + connections.getConnectionsMax() + ")");
    stats.put("Connections total", Long.toString(connections.getConnectionsTotal()));
    stats.put("Bytes received / sent", connections.getReceivedBytes() + " / " + connections.getSentBytes());

    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append(HtmlTables.mapTable(stats, false));
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "HTTP Statistics";
  }

  @Override
  public String getPath() {
    return "/http_stats";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
