/*
 * Shows the health manager's state at "/hm" in fixed sections, each under an anchored h2: current
 * time, health status from the primary, metrics, decision log, policy debug states, config dump
 * and device groups. All data comes through HealthManagerView. Only getHealthStatusOnPrimary
 * declares ErrorResponseException. A redirect error makes the page show an unavailable message;
 * any other error is rethrown wrapped in an IOException, so StatusPageHandler's error handling
 * takes over.
 */
package com.peldavik.statuspage;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.health.monitoring.HealthMetric;
import com.peldavik.maintenance.RedirectErrors;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.util.IsoTimestamp;

import java.io.IOException;
import java.util.List;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Show a summary of the health manager state.
 */
public class HealthManagerPage extends StatusModule {

  private final HealthManagerView healthManager;

  public HealthManagerPage(HealthManagerView healthManager) {
    this.healthManager = healthManager;
  }

  @Override
  @SneakyThrows
  public void render(String target, final HttpServletRequest request, final HttpServletResponse response) {
    // The page is built in memory and written only at the end, so an error from the primary leaves
    // nothing half-written in the response.
    try {
      StringBuilder sb = new StringBuilder();
      HtmlWriter.writeHeader(sb, getTitle());
      sb.append("<h2>Current Time</h2>");
      long time = TimeSync.getMicros();
      // The time is TimeSync microseconds, shown both as the raw number and as an ISO timestamp
      // with seconds.
      sb.append(time + " " + IsoTimestamp.getIsoTimestampWithSeconds(time));
      sb.append(sectionHeader("health", "Health Status"));
      HEALTHMANAGER$HealthManagerStatus healthStatus = healthManager.getHealthStatusOnPrimary();
      sb.append("<pre>" + healthStatus + "</pre>");
      sb.append(sectionHeader("metrics", "Metrics"));
      sb.append("<table class=\"mainTable\">\n");
      for (Entry<String, HealthMetric> e : healthManager.getMetrics().entrySet()) {
        String policyName = e.getKey();
        HealthMetric metric = e.getValue();
        // The row's tooltip is the metric's own name, while the first cell is the map key, the
        // policy name.
        sb.append("<tr class=\"mainTable\" title=\"" + metric.getName() + "\"><td>");
        sb.append(policyName);
        sb.append("</td><td>");
        sb.append(MetricFormatter.format(metric.getValue(), metric.getUnit()));
        sb.append("</td></tr>");
      }
      sb.append("</table>\n");
      sb.append(sectionHeader("decisionlog", "Decision Log"));
      ImmutableList<List<String>> decisionLog = healthManager.getDecisionLog();
      // An empty decision log leaves only the section heading, with no table.
      if (!decisionLog.isEmpty()) {
        sb.append("<table class=\"mainTable\"><tr>\n");
        sb.append("<th>policy</th>\n");
        sb.append("<th>timestamp</th>\n");
        sb.append("<th>action</th>\n");
        sb.append("<th>cause</th>\n");
        for (List<String> item: decisionLog) {
          // Each log entry fills at most four cells. A shorter entry stretches its last cell
          // through tableRow's colspan.
          sb.append(HtmlTables.tableRow(item, 4));
        }
        sb.append("</table>\n");
      }
      sb.append(sectionHeader("policies", "Policy Debug States"));
      for (Entry<String, String> e: healthManager.getPolicyStates().entrySet()) {
        sb.append("<h3>" + e.getKey() + "</h3>");
        sb.append("<pre>" + (e.getValue()) + "</pre>\n");
      }

      sb.append(sectionHeader("config", "Current HealthManagerConfig"));
      sb.append("<pre>");
      sb.append(healthManager.getConfigDump());
      sb.append("</pre>");

      sb.append(sectionHeader("devicegroups", "Data Device Groups"));

      sb.append(HtmlTables.altMapTable(healthManager.getDeviceGroups(), true));
      
      HtmlWriter.writeFooter(sb);
      HtmlWriter.writeHtml(response, sb.toString());
    } catch (ErrorResponseException e) {
      // A redirect error means this node cannot serve the data, so a short unavailable page is
      // written. Any other error is wrapped, which lets StatusPageHandler find the
      // ErrorResponseException as the cause.
      if (RedirectErrors.isRedirectError(e)) {
        HtmlWriter.writeUnavailable(response, e.getMessage());
      } else {
        // propagate error to jettys error handling
        throw new IOException(e);
      }
    }
  }
  
  /**
   * For example ("metrics", "Metrics") gives <h2 id='metrics'><a href='#metrics'>#</a>
   * Metrics</h2>, so the "#" is a link to its own section.
   */
  private static String sectionHeader(String id, String name) {
    return String.format("<h2 id='%s'><a href='#%s'>#</a> %s</h2>\n", id, id, name);
  }
  
  @Override
  public String getTitle() {
    return "Health Manager";
  }

  @Override
  public String getPath() {
    return "/hm";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

}
