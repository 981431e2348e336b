/*
 * Shows the IO scheduler statistics reporter as a protected status page under /scheduler. It also
 * exposes the reporter through ComponentStatus: refresh asks the reporter to update, summary
 * returns the reporter's summary HTML, and render places the reporter's toString text between the
 * shared header and footer.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.foundation.scheduler.SchedulerStatsReporter;

public class IoSchedulerPage extends StatusModule implements ComponentStatus {

  private final SchedulerStatsReporter scheduler;

  public IoSchedulerPage(SchedulerStatsReporter scheduler) {
    this.scheduler = scheduler;
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        page.append(scheduler.toString());
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  @Override
  public String getTitle() {
    return "IO Scheduler";
  }

  @Override
  public String getPath() {
    return "/scheduler";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

  @Override
  public void refresh() {
    // Delegated to the reporter; render does not call it, so the page reflects whatever the
    // reporter holds at render time.
    scheduler.refresh();
  }

  @Override
  public String summary() {
    return scheduler.getSummaryHtml();
  }
}
