package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statuspage.HtmlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Page frame and error answers shared by status pages and the servlets that proxy them.
 */
public final class StatusPageTemplate {

  private StatusPageTemplate() {
  }

  public static void renderHeaderWithTitle(StringBuilder page, String title) {
    HtmlWriter.writeHeader(page, title);
  }

  /** Closes the page opened by renderHeaderWithTitle and sends it with status 200. */
  public static void sendHtmlOrTextResponse(HttpServletResponse response, String page) {
    HtmlWriter.writeHtml(response, page.endsWith("</html>\n") ? page : page + HtmlWriter.pageFooter());
  }

  /** 500 with a plain message and no stack trace; a null message gives a generic one. */
  public static void sendInternalServerErrorWithoutStack(String message, HttpServletResponse response)
      throws IOException {
    send(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "500 Internal Server Error",
        message == null ? "An internal error occurred." : message);
  }

  public static void sendPageNotFoundError(String url, String message, HttpServletResponse response)
      throws IOException {
    send(response, HttpServletResponse.SC_NOT_FOUND, "404 Page Not Found",
        message + " (" + url + ")");
  }

  private static void send(HttpServletResponse response, int status, String title, String message)
      throws IOException {
    String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
        + HtmlEscapers.htmlEscaper().escape(message) + "</p></body></html>";
    response.setStatus(status);
    response.setContentType("text/html; charset=UTF-8");
    response.getOutputStream().write(page.getBytes(StandardCharsets.UTF_8));
  }
}
