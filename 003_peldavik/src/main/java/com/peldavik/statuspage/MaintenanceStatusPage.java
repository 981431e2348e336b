package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;

/**
 * Task page that also shows the state of the limiters and clients the tasks run through.
 */
public class MaintenanceStatusPage extends TaskStatusPage {

  private final Object[] limits;

  public MaintenanceStatusPage(Object... limits) {
    this.limits = limits;
  }

  @Override
  void appendDetails(StringBuilder page) {
    if (limits.length == 0) {
      return;
    }
    page.append("<h2>Limits</h2>\n");
    for (Object limit : limits) {
      if (limit != null) {
        page.append("<h3>").append(limit.getClass().getSimpleName()).append("</h3>\n<pre>")
            .append(HtmlEscapers.htmlEscaper().escape(limit.toString())).append("</pre>\n");
      }
    }
  }
}
