/*
 * Static helpers that build status pages and write them to servlet responses. A page is assembled
 * in a StringBuilder: writeHeader opens it, using writeHead for the head with charset, title and
 * stylesheet; the caller appends its body; writeFooter closes it; and writeHtml sends the finished
 * string with status 200. beginPage and pageFooter return simpler string forms without the
 * stylesheet. The remaining methods write raw bytes, JSON or a 503 message.
 */
package com.peldavik.statuspage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;

public class HtmlWriter {

    /**
     * Response buffer size in bytes, applied by prepareResponse.
     */
    private static final int BUFFER_SIZE = 4096;

    public static void writeHeader(StringBuilder page, String title) {
        writeHead(page, title);
        // writeHead has already closed the head element, so the body and h1 heading follow it
        // directly, and writeFooter must close them later.
        page.append("<body><h1>");
        // The heading puts the name, a non-breaking space and a middle dot before the title, the
        // reverse of the tab title built in writeHead.
        page.append("Storvane&nbsp;\u00b7 " + title);
        page.append("</h1>\n");
    }

    public static void writeHead(StringBuilder page, String title) {
        page.append(
                "<html><head>" +
                "<meta charset=\""+ StandardCharsets.UTF_8.displayName() +"\">" +
                "<title>");
        page.append(title + "&nbsp;\u00b7 Storvane");
        page.append("</title>");
        // The stylesheet is inlined in every page head, so a page needs no separate stylesheet
        // request.
        page.append(StatusStyles.styleSheet());
        page.append("</head>");
    }

    public static String beginPage(String title) {
        return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n";
    }

    public static void writeFooter(StringBuilder page) {
        page.append("</body></html>\n");
    }

    public static String pageFooter() {
        return "\n</body></html>";
    }

    /**
     * println adds a trailing newline. The charset is declared both in the page's meta tag and in
     * this content type.
     */
    public static void writeHtml(HttpServletResponse response, String page) {
        // Content type and status are set before getWriter is called, because the servlet API
        // fixes the response character encoding once the writer is obtained.
        response.setContentType("text/html; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            response.getWriter().println(page);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers of writeHtml need no throws clause
            // for it.
            throw new UncheckedIOException(e);
        }
    }

    public static void writeBytes(HttpServletResponse response, byte[] bytes, long contentLength) throws IOException {
      response.setContentType("text/plain; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // The whole array is written and the stream is closed, which commits and ends the
        // response.
        response.getOutputStream().write(bytes);
        response.getOutputStream().close();
    }

  public static void prepareResponse(HttpServletResponse response) {
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType("text/html; charset=UTF-8");
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    // setBufferSize has to be called before any content is written, so this method belongs at the
    // start of a response.
    response.setBufferSize(BUFFER_SIZE);
  }

    public static void writeJson(HttpServletResponse response, Object object) throws IOException {
    byte[] bytes;
    try {
      // The object is encoded to a JSON string and then to UTF-8 bytes; an encoding failure
      // reaches the caller as an IOException that wraps the JsonParseException.
      bytes = JsonCodec.encode(object).getBytes("UTF-8");
    }
        catch (JsonParseException json) {
            throw new IOException(json);
        }

    response.setContentType("application/json; charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);
        response.getOutputStream().write(bytes);
    }

  public static void writeUnavailable(HttpServletResponse response, String message) throws IOException {
    response.setContentType("text/html");
    response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    // The message goes out under a content type that names no charset.
    response.getWriter().println(message);
  }

}
