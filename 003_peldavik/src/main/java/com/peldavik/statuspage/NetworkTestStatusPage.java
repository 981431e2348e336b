/*
 * Renders the TestControl's status, followed by a results section and an errors section, each
 * listing connection test jobs by host. The control is queried on every request.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Multimap;
import com.google.common.html.HtmlEscapers;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the status of the current network test with its results and errors by host.
 */
public class NetworkTestStatusPage extends StatusModule {

  private final TestControl test;

  public NetworkTestStatusPage(TestControl test) {
    this.test = test;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    // The status is written as its toString text, followed only by a newline, before the first
    // section header.
    page.append("Status: ").append(test.getStatus()).append("\n");
    appendJobs(page, "Results", test.getHostResults());
    appendJobs(page, "Errors", test.getHostErrors());
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  /**
   * The section header is written before the empty check; an empty multimap then gets an italic
   * none and no table.
   */
  private static void appendJobs(StringBuilder page, String title,
      Multimap<String, NETWORKTESTMGMT$ConnectionTestJob> jobs) {
    page.append("<h2>").append(title).append("</h2>\n");
    if (jobs.isEmpty()) {
      page.append("<i>none</i>\n");
      return;
    }
    page.append("<table class=\"mainTable\">\n");
    // entries() yields one pair per job, so a host with three jobs gets three rows that repeat its
    // name. Each job's toString is escaped and kept preformatted.
    for (Map.Entry<String, NETWORKTESTMGMT$ConnectionTestJob> job : jobs.entries()) {
      page.append("<tr class=\"mainTable\"><td>").append(job.getKey()).append("</td><td><pre>")
          .append(HtmlEscapers.htmlEscaper().escape(job.getValue().toString()))
          .append("</pre></td></tr>\n");
    }
    page.append("</table>\n");
  }

  @Override
  public String getTitle() {
    return "Network Test";
  }

  @Override
  public String getPath() {
    return "/networktest";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
