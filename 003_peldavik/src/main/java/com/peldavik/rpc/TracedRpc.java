/*
 * Records one traced call: its ids, start time and request, plus the retries added while it runs.
 * It renders them as an HTML fragment for a status page. Retries and rendering share the object's
 * lock, so addRetry may run on another thread while a page is being built.
 */
package com.peldavik.rpc;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of one traced RPC: what was sent and each failed attempt before the last.
 */
public class TracedRpc {
  private final int callId;
  private final long startTimestamp;
  private final int interfaceId;
  private final int procId;
  private final int methodChecksum;
  private final Message requestBody;
  private final List<String> retries = new ArrayList<>();

  public TracedRpc(int callId, long startTimestamp, int methodInterfaceVersion,
      int expectedResponseInterfaceVersion, int methodChecksum, Message requestBody) {
    this.callId = callId;
    this.startTimestamp = startTimestamp;
    // The values are stored under the field names, not the parameter names: the second and third
    // int arguments are kept as interfaceId and procId.
    this.interfaceId = methodInterfaceVersion;
    this.procId = expectedResponseInterfaceVersion;
    this.methodChecksum = methodChecksum;
    this.requestBody = requestBody;
  }

  /** Records a failed attempt that is retried. */
  public synchronized void addRetry(String description) {
    retries.add(description);
  }

  public synchronized boolean hasRetries() {
    return !retries.isEmpty();
  }

  public synchronized String toHtml() {
    StringBuilder html = new StringBuilder();
    // The request text and each retry description are HTML-escaped; a null request renders as an
    // empty pre block.
    html.append("call ").append(callId).append(" (").append(interfaceId).append('/')
        .append(procId).append(", ").append(methodChecksum).append(") started ")
        .append(startTimestamp).append("<br>\n<pre>")
        .append(HtmlEscapers.htmlEscaper().escape(
            requestBody == null ? "" : TextFormat.shortDebugString(requestBody)))
        .append("</pre>\n");
    for (String retry : retries) {
      html.append("retry: ").append(HtmlEscapers.htmlEscaper().escape(retry)).append("<br>\n");
    }
    return html.toString();
  }
}
