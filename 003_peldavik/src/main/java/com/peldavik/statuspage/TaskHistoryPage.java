/*
 * Renders the maintenance task history on each request as a single preformatted block. Its content
 * and layout come entirely from the history's toString.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;
import com.peldavik.maintenance.scheduling.TaskHistory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the history of finished maintenance tasks as the history reports it.
 */
public class TaskHistoryPage extends StatusModule {

  private final TaskHistory history;

  public TaskHistoryPage(TaskHistory history) {
    this.history = history;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    // Escaping keeps angle brackets and ampersands in the history text from being read as markup
    // inside the pre block.
    page.append("<pre>").append(HtmlEscapers.htmlEscaper().escape(history.toString())).append("</pre>");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "Task History";
  }

  @Override
  public String getPath() {
    return "/taskhistory";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
