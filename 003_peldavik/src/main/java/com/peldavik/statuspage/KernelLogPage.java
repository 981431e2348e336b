/*
 * Renders the kernel log monitor's last retrieval time and its recent log text, read through
 * KernelLogAccess on each request.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.util.IsoTimestamp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the recent kernel log lines the kernel log monitor retrieved.
 */
public class KernelLogPage extends StatusModule {

  private final KernelLogAccess kernelLog;

  public KernelLogPage(KernelLogAccess kernelLog) {
    this.kernelLog = kernelLog;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    // The access reports seconds, with 0 meaning no retrieval yet; other values are scaled to
    // milliseconds for the timestamp, e.g. 90 becomes 90000.
    long last = kernelLog.getLastRetrievalTime();
    // The log text is HTML-escaped, so angle brackets in kernel messages show as text inside the
    // pre block.
    page.append("Last retrieval: ")
        .append(last == 0 ? "never" : IsoTimestamp.getIsoTimestampWithSeconds(last * 1000))
        .append("<pre>").append(HtmlEscapers.htmlEscaper().escape(kernelLog.getRecentLogText()))
        .append("</pre>");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "Kernel Log";
  }

  @Override
  public String getPath() {
    return "/kernellog";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
