/*
 * Lists threads through BinaryCodec.appendThreads on a protected page, with a toggle between full
 * and short stack listings. The mode is a field shared by all requests, so switching it through
 * /strace/short or /strace/full also changes what later viewers see.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.util.BinaryCodec;

public class ThreadStatusPage extends StatusModule {
  
  /**
   * volatile so a switch made on one request thread is seen by the next; starts in full mode.
   */
  private volatile boolean fullTrace = true;

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        // String.valueOf guards against a null URI; a URI with neither suffix, such as /strace,
        // keeps the current mode.
        if (String.valueOf(request.getRequestURI()).endsWith("/short")) {
            fullTrace = false;
        } else if (String.valueOf(request.getRequestURI()).endsWith("/full")) {
            fullTrace = true;
        }

        page.append("Toggle thread stack trace listing: <br>");
        // The link always offers the mode that is not currently shown.
        if (!fullTrace) {
            page.append("<a href=\"/strace/full\">full</a><br><br>");
        } else {
            page.append("<a href=\"/strace/short\">short</a><br><br>");
        }

        BinaryCodec.appendThreads(page, fullTrace);
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  @Override
  public String getTitle() {
    return "Thread Status Page";
  }

  @Override
  public String getPath() {
    return "/strace";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
