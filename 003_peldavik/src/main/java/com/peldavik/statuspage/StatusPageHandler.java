/*
 * Sends each Jetty request to a StatusModule chosen from the path map given to the constructor,
 * then marks the request handled. The full target is looked up first, then the first path segment
 * from getModulePath. A missing module gets a 404 page showing the escaped URL. Any Throwable from
 * render becomes either a "backup server" page, when its cause is a REDIRECT
 * ErrorResponseException, or a 500 page with the message and the stack trace.
 */
package com.peldavik.statuspage;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.util.BinaryCodec;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Implementation of a status server that uses jetty.
 */
public class StatusPageHandler extends AbstractHandler {

  /**
   * Raw map from module path to StatusModule. A target is looked up whole first (a module with a
   * longer path, e.g. "/metrics/raw"), then by its getModulePath. Values are cast when they are
   * looked up.
   */
  private Map statusModules;
  
  /**
   * The map is kept by reference, so later changes to it are seen by handle. Its values must be
   * StatusModule instances for the cast in handle to succeed.
   */
  public StatusPageHandler(Map modules) {
    this.statusModules = modules;
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException {
    String modulePrefix = getModulePath(target);
    // An exact match wins. For example, "/metrics/raw" reaches a module registered under that path
    // before falling back to "/metrics".
    Object registered = statusModules.get(target);
    StatusModule module = (StatusModule) (registered != null ? registered : statusModules.get(modulePrefix));
    try {
      if (module == null) {
        writeNotFound(baseRequest.getRequestURL().toString(), response);
        // The debug message names the prefix that was tried, not the full target.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Cannot find module for the path %s", modulePrefix);
      } else {
        module.render(target, request, response);
      }
    } catch (Throwable e) {
      // Throwable is caught, Errors included, so a failing module gets an error page instead of
      // the exception going on to Jetty.
      writeErrorPage(response, e);
    } finally {
      // In the finally block, setHandled(true) marks the request as handled even after a 404 or an
      // error page.
      baseRequest.setHandled(true);
    }
  }

  /**
   * "" and "/" give "", "/status" stays "/status", and "/status/sub/page" (separators at 0 and 7)
   * gives "/status". A target with only one slash, or none, is returned whole: "a/b" has
   * separators at 1 and -1, so it stays "a/b".
   */
  static String getModulePath(String target) {
    if (target.equals("/") || target.equals("")) {
      return "";
    }

    int firstSeparator = target.indexOf("/");
    int secondSeparator = target.indexOf("/", firstSeparator + 1);

    // A single path segment, e.g. "/status"
    if (secondSeparator == -1) {
      return target;
    }
    // Only the first segment of a longer path, e.g. "/status/sub/page"
    return target.substring(firstSeparator, secondSeparator);
  }

  private static void writeErrorPage(HttpServletResponse response, Throwable e) throws IOException {
    // No extra context is passed, so the 500 page ends with the stack trace.
    writeServerError(response, e, null);
  }

  private static void writeNotFound(String url, HttpServletResponse response) throws IOException {
    String message = "<html><head><title>404 Page Not Found</title></head><body><h1>404 Page Not Found</h1><h6>Status page does not exist for " + HtmlEscapers.htmlEscaper().escape(url) + "</h6></body></html>";
    response.setContentType("text/html; charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    response.getOutputStream().write(message.getBytes(Charsets.UTF_8));
  }

  private static void writeServerError(HttpServletResponse response, Throwable e,
          String context) throws IOException {
    // Only the direct cause is checked, so a REDIRECT error wrapped once, as HealthManagerPage
    // wraps it, becomes the backup page. A non-redirect cause is logged and falls through to the
    // 500 page.
    if (e.getCause() instanceof ErrorResponseException) {
      boolean redirected = writeRedirect(response, (ErrorResponseException) e.getCause());
      if (redirected)
        return;
    }

    // A null message prints as "null", followed by two newlines and the formatted stack trace.
    String errorMessage = "<html><head><title>500 Internal Server Error</title></head><body><h1>500 Internal Server Error</h1><br><br><pre>" + e.getMessage() + "\n\n"
            + BinaryCodec.formatStackTrace(e);
    if (!Strings.isNullOrEmpty(context)) {
      errorMessage += context;
    }
    errorMessage += "</pre></body></html>";
    byte[] msg = errorMessage.getBytes(Charsets.UTF_8);
    response.setContentType("text/html; charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    response.setContentType("text/html");
    response.getOutputStream().write(msg);
  }

  private static boolean writeRedirect(HttpServletResponse response, ErrorResponseException e)
          throws IOException {
    boolean redirected = false;
    // Only the REDIRECT type produces the page. It names the primary from the error response's
    // redirect target and is sent with status 302.
    if (e.getErrorType() == RPC$ErrorType.REDIRECT) {
      StringBuilder sb = new StringBuilder();
      sb.append("<html><head><title>");
      sb.append("Peldavik&nbsp;\u00b7 Directory Service");
      sb.append("</title>");
      sb.append(com.peldavik.statuspage.StatusStyles.styleSheet());
      sb.append("</head>");
      sb.append("<body>");
      sb.append("<h1>This server is currently backup</h1>");
      sb.append("Please check primary for database contents: " + e.getErrorResponse().getRedirectTarget());
      sb.append(e.getMessage());
      sb.append("</body></html>\n");
      response.setStatus(HttpServletResponse.SC_FOUND);
      response.setContentType("text/html");
      response.getOutputStream().println(sb.toString());
      redirected = true;
    } else {
      // Other error types are logged at warning level, and false makes the caller write the 500
      // page.
      Logging.logError(Logging.LEVEL_WARN, null, e);
    }
    return redirected;
  }
}
