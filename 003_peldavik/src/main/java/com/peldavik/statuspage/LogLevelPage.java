/*
 * Reports the process log level by probing Logging.isAccepted rather than reading a stored level,
 * then tabulates six named levels with whether each is written.
 */
package com.peldavik.statuspage;

import com.peldavik.foundation.logging.Logging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The process's log level (syslog numbers: 3 error, 4 warning, 6 info, 7 debug, 8 trace) and
 * whether the common levels are written.
 */
public class LogLevelPage extends StatusModule {

  /**
   * LEVELS and NAMES are parallel arrays: entry i of one is named by entry i of the other, so both
   * must keep the same length and order. Notice and trace are given as the literals 5 and 8.
   */
  static final int[] LEVELS = {Logging.LEVEL_ERROR, Logging.LEVEL_WARN, 5, Logging.LEVEL_INFO,
      Logging.LEVEL_DEBUG, 8};
  static final String[] NAMES = {"error", "warning", "notice", "info", "debug", "trace"};

  /** The highest level that is written, found by asking Logging; 0 when not even errors are. */
  static int currentLevel() {
    int level = 0;
    // Probes levels 0 to 10 and keeps the last accepted one, so with 0 through 6 accepted the
    // result is 6; levels above 10 are never probed.
    for (int candidate = 0; candidate <= 10; candidate++) {
      if (Logging.isAccepted(candidate)) {
        level = candidate;
      }
    }
    return level;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append("<b>Log level:</b> ").append(currentLevel()).append("<br><br>\n");
    page.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Level</th><th>Name</th>"
        + "<th>Written</th></tr>\n");
    for (int i = 0; i < LEVELS.length; i++) {
      page.append("<tr class=\"mainTable\"><td>").append(LEVELS[i]).append("</td><td>")
          .append(NAMES[i]).append("</td><td>")
          .append(Logging.isAccepted(LEVELS[i]) ? "yes" : "no").append("</td></tr>\n");
    }
    page.append("</table>\n");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  @Override
  public String getTitle() {
    return "Log Level";
  }

  @Override
  public String getPath() {
    return "/loglevel";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
