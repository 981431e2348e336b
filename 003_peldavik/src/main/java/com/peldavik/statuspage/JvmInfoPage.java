/*
 * Gathers JVM facts from the platform management beans and java.lang.Runtime into an ordered map,
 * then renders them as a single key/value table. Nothing is cached: every request reads the beans
 * again, so the uptime, memory, collector and thread figures are current at render time.
 */
package com.peldavik.statuspage;

import com.peldavik.util.DurationFormat;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the JVM: version, uptime, arguments, heap and non-heap memory, garbage collection and
 * thread counts.
 */
public class JvmInfoPage extends StatusModule {

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    Map<String, String> info = new LinkedHashMap<>();
    info.put("VM", runtime.getVmName() + " " + runtime.getVmVersion() + " (" + runtime.getVmVendor() + ")");
    info.put("Java version", System.getProperty("java.version"));
    // Uptime is in milliseconds, the unit DurationFormat.formatDuration is also given for the
    // collection times below.
    info.put("Uptime", DurationFormat.formatDuration(runtime.getUptime()));
    // Input arguments are the options passed to the JVM, not the main method's arguments; they are
    // joined with single spaces.
    info.put("Arguments", String.join(" ", runtime.getInputArguments()));
    info.put("Processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
    info.put("Heap used / committed / max", DurationFormat.formatBytes(heap.getUsed()) + " / "
        + DurationFormat.formatBytes(heap.getCommitted()) + " / " + DurationFormat.formatBytes(heap.getMax()));
    info.put("Non-heap used / committed", DurationFormat.formatBytes(nonHeap.getUsed()) + " / "
        + DurationFormat.formatBytes(nonHeap.getCommitted()));
    // One row per collector, keyed as "GC " plus its name; collectors with equal names would share
    // one row, because a later put replaces an earlier one.
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      info.put("GC " + gc.getName(), gc.getCollectionCount() + " collections, "
          + DurationFormat.formatDuration(gc.getCollectionTime()));
    }
    // Live is the current thread count, and peak is the highest count since JVM start or the last
    // peak reset.
    info.put("Threads (live / peak)", ManagementFactory.getThreadMXBean().getThreadCount() + " / "
        + ManagementFactory.getThreadMXBean().getPeakThreadCount());

    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append(HtmlTables.mapTable(info, false));
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "JVM";
  }

  @Override
  public String getPath() {
    return "/jvm";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
