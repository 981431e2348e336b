/*
 * Renders one table row per queue that the QueueStatistics lists, then a last row for the
 * statistics object itself, with its own name and counts.
 */
package com.peldavik.statuspage;

import com.peldavik.common.status.QueueStatistics;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the queued and processed counts of the registry's streams and event handlers.
 */
public class QueueStatusPage extends StatusModule {

  private final QueueStatistics statistics;

  public QueueStatusPage(QueueStatistics statistics) {
    this.statistics = statistics;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Queue</th><th>Queued</th>"
        + "<th>Processed</th></tr>\n");
    // Only the direct queues are listed, because appendRow does not descend into a queue's own
    // getQueues. With no queues, the table holds just the final row.
    for (QueueStatistics queue : statistics.getQueues()) {
      appendRow(page, queue);
    }
    appendRow(page, statistics);
    page.append("</table>\n");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  /**
   * Writes name, queued and processed into three cells in that order, matching the header.
   */
  private static void appendRow(StringBuilder page, QueueStatistics queue) {
    page.append("<tr class=\"mainTable\"><td>").append(queue.getName()).append("</td><td>")
        .append(queue.getQueued()).append("</td><td>").append(queue.getProcessed())
        .append("</td></tr>\n");
  }

  @Override
  public String getTitle() {
    return "Queues";
  }

  @Override
  public String getPath() {
    return "/queues";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
