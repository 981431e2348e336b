/*
 * Shows the databases device source as a protected status page under /dbs, appending its toString
 * text between the shared header and footer. As a ComponentStatus it lets callers refresh the
 * source and returns no summary text.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.instrumentation.status.DeviceSource;

public class DatabasesPage extends StatusModule
    implements ComponentStatus {

  private final DeviceSource databases ;

  public DatabasesPage(DeviceSource databases) {
    this.databases = databases;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder page = new StringBuilder();

    HtmlWriter.writeHeader(page, getTitle());
    page.append(databases.toString());
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "Databases";
  }

  @Override
  public String getPath() {
    return "/dbs";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

  @Override
  public void refresh() {
    // Delegated to the device source; render never calls it, so the page shows whatever the source
    // holds when rendered.
    databases.refresh();
  }

  @Override
  public String summary() {
    return "";
  }
}
