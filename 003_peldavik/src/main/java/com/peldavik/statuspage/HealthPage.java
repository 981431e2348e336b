/*
 * Answers a public, login-free health check: status 200 with a short text once markStarted or
 * markReady has been called, and 503 before that.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HealthPage extends StatusModule {

  /**
   * volatile so request threads see a flag set by the starting thread without locking; nothing
   * resets it to false.
   */
  private volatile boolean started = false;

  @Override
  public String getTitle() {
    return "Status Server Health";
  }

  @Override
  public String getPath() {
    return "/serviceHealth";
  }

  @Override
  public boolean isPublic() {
    return true;
  }
  
  @Override
  public boolean requiresLogin() {
    return false;
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (started) {
            HtmlWriter.writeHtml(response, "status server is up and running");
        } else {
            // writeUnavailable sets status 503, which tells the caller the server is not ready
            // yet.
            HtmlWriter.writeUnavailable(response, "Service is not availble");
        }
    }

  public void markStarted() {
    started = true;
  }

  /** Same as markStarted (the name some services use). */
  public void markReady() {
    markStarted();
  }
}
