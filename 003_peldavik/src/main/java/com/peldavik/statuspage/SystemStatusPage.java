package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.d.model.SystemStateProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the registry's current system state (devices, services, volumes, tasks) the health
 * manager and the task scheduler work on. Only the primary registry has one.
 */
public class SystemStatusPage extends StatusModule {

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    try {
      page.append("<pre>")
          .append(HtmlEscapers.htmlEscaper().escape(String.valueOf(SystemStateProvider.getState())))
          .append("</pre>");
    } catch (Exception e) {
      // ErrorResponseException when not primary, NullPointerException before the provider exists
      page.append("No system state: ").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(e.getMessage())));
    }
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "System State";
  }

  @Override
  public String getPath() {
    return "/systemstate";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
