/*
 * Shows the subscriber device source as a protected status page under /subscriber, appending its
 * toString text between the shared header and footer. Its ComponentStatus methods let callers
 * refresh the source, while summary returns no text.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.instrumentation.status.DeviceSource;

public class SubscriberPage extends StatusModule implements ComponentStatus {

  private final DeviceSource subscriber;

  public SubscriberPage(DeviceSource subscriber) {
    this.subscriber = subscriber;
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        page.append(subscriber.toString());
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  @Override
  public String getTitle() {
    return "Subscriber";
  }

  @Override
  public String getPath() {
    return "/subscriber";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

  @Override
  public void refresh() {
    // Delegated to the device source; render does not call it, so the page shows whatever the
    // source holds at render time.
    subscriber.refresh();
  }

  @Override
  public String summary() {
    return "";
  }
}
