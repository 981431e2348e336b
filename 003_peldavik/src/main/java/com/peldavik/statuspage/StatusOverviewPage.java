/*
 * Gathers JVM and operating-system figures from the platform management beans into an ordered
 * label-to-text map and renders it as one table. The values are read fresh on every request, and
 * nothing is cached.
 */
package com.peldavik.statuspage;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A one-screen overview of the process: start time and uptime, heap use, threads, processors and
 * load average. The page is public so load balancers and operators can look without a token.
 */
public class StatusOverviewPage extends StatusModule {

  /** The overview values in display order (label to text). */
  static Map<String, String> overview() {
    // LinkedHashMap keeps insertion order, which becomes the row order of the table.
    Map<String, String> values = new LinkedHashMap<>();
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    values.put("Started", Instant.ofEpochMilli(runtime.getStartTime()).toString());
    Duration uptime = Duration.ofMillis(runtime.getUptime());
    // Each unit is the remainder within the next larger one. For example, an uptime of 90,061,000
    // ms gives 1d 01:01:01.
    values.put("Uptime", String.format("%dd %02d:%02d:%02d", uptime.toDays(),
        uptime.toHours() % 24, uptime.toMinutes() % 60, uptime.getSeconds() % 60));
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    // Shifting by 20 divides by 1,048,576 and truncates, so 1,610,612,735 bytes show as 1535 MiB.
    // getMax returns -1 when no maximum is defined, which prints as unlimited.
    values.put("Heap used", (heap.getUsed() >> 20) + " MiB of "
        + (heap.getMax() > 0 ? (heap.getMax() >> 20) + " MiB" : "unlimited"));
    values.put("Threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()));
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    values.put("Processors", String.valueOf(os.getAvailableProcessors()));
    double load = os.getSystemLoadAverage();
    // getSystemLoadAverage returns a negative value when the platform cannot supply one, shown as
    // n/a. Any other value is shown with two decimals.
    values.put("Load average", load < 0 ? "n/a" : String.format("%.2f", load));
    values.put("Java", System.getProperty("java.vm.name") + " " + System.getProperty("java.version"));
    return values;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append(HtmlTables.mapTable(overview(), false));
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "Overview";
  }

  @Override
  public String getPath() {
    return "/overview";
  }

  @Override
  public boolean isPublic() {
    return true;
  }
}
