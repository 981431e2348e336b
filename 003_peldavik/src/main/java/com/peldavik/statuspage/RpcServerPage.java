/*
 * Switches RPC call history collection on or off and lists the recorded requests. The constructor
 * gives the shared CallHistory a method namer. Each render first checks whether the request URI
 * ends in /on or /off and switches collection to match. It then shows the current state with a
 * link that toggles it, followed by each sent request, HTML-escaped inside a pre block.
 */
package com.peldavik.statuspage;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.rpc.naming.MethodNamer;

public class RpcServerPage extends StatusModule {
  private final CallHistory callHistory;

  public RpcServerPage(CallHistory callHistory, MethodNamer methodNamer) {
    this.callHistory = callHistory;
    // The method namer is installed on the call history itself, so it applies to every later use
    // of that history, not only to this page.
    callHistory.setMethodNamer(methodNamer);
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        // The switch happens as a side effect of the request. For example, /rpc_server/on enables
        // collection before the state line is written, so the page already shows the new setting;
        // any other URI leaves it unchanged.
        if (request.getRequestURI().toString().endsWith("/on")) {
            callHistory.setEnabled(true);
        } else if (request.getRequestURI().toString().endsWith("/off")) {
            callHistory.setEnabled(false);
        }

        if (callHistory.isEnabled()) {
            page.append("RPC collection enabled (PERFORMANCE DEGRADED)<br>");
            // The toggle links are fixed paths that match getPath, so they only work while the
            // page stays at /rpc_server.
            page.append("<a href=\"/rpc_server/off\">disable</a><br><br>");
        } else {
            page.append("RPC collection DISABLED<br>");
            page.append("<a href=\"/rpc_server/on\">enable (expect performance degradation)</a><br><br>");
        }

        for (String request_string : (List<String>) callHistory.getSentRequests()) {
            page.append("<pre>");
            // String.valueOf turns a null entry into the text null instead of failing inside
            // escapeHtml.
            page.append(escapeHtml(String.valueOf(request_string)));
            page.append("</pre><hr>");
        }
        if (callHistory.getSentRequests().isEmpty()) {
            page.append("no RPCs sent");
        }

        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  /**
   * Replaces the five HTML-special characters with entities so request text shows literally
   * instead of as markup; for example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
   */
  private static String escapeHtml(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public String getTitle() {
    return "RPC Server Tracing";
  }

  @Override
  public String getPath() {
    return "/rpc_server";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
