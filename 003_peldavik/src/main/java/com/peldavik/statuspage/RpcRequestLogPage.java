/*
 * Renders the recorded RPC request history as a status page and lets the page URL switch
 * recording. A request path ending in /on or /off turns the history on or off before anything is
 * drawn, so the page that comes back already shows the new setting. Each recorded entry is printed
 * through its string form, HTML-escaped, in the order the history returns the list.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.server.RpcServer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The requests the RPC server received while recording is on, newest as the history keeps them.
 * "/rpc_request_log/on" and ".../off" switch recording (it costs performance).
 */
public class RpcRequestLogPage extends StatusModule {

  private final CallHistory history;

  public RpcRequestLogPage(RpcServer server) {
    this.history = server.getCallHistory();
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    // Reads the servlet's request URI, not the uri argument. String.valueOf turns a null URI into
    // the text null, which ends in neither suffix, so recording stays as it was.
    String requestUri = String.valueOf(request.getRequestURI());
    if (requestUri.endsWith("/on")) {
      history.setEnabled(true);
    } else if (requestUri.endsWith("/off")) {
      history.setEnabled(false);
    }
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    if (history.isEnabled()) {
      // The toggle links are built from getPath, so following one comes back to this same render
      // with the matching suffix.
      page.append("Request recording enabled (performance degraded) - <a href=\"")
          .append(getPath()).append("/off\">disable</a><br><br>\n");
    } else {
      page.append("Request recording disabled - <a href=\"").append(getPath())
          .append("/on\">enable (expect performance degradation)</a><br><br>\n");
    }
    List<?> requests = history.getSentRequests();
    for (Object entry : requests) {
      page.append("<pre>").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(entry)))
          .append("</pre><hr>\n");
    }
    // Checked after the loop, so an empty history gets this text and no pre blocks.
    if (requests.isEmpty()) {
      page.append("no requests recorded");
    }
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "RPC Request Log";
  }

  @Override
  public String getPath() {
    return "/rpc_request_log";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
