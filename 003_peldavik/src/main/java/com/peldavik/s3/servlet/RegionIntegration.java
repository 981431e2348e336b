/*
 * Renders the counters of a RequestEventSink as an HTML status page, with one table row per
 * "region status-class" key, such as "(none) 2xx".
 */
package com.peldavik.s3.servlet;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Status page: the S3 requests answered per signing region and status class.
 */
public class RegionIntegration extends StatusModule {
    private final RequestEventSink sink;

    public RegionIntegration(RequestEventSink sink) {
        this.sink = sink;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder b = new StringBuilder();
        HtmlWriter.writeHeader(b, getTitle());
        b.append("<table class=\"mainTable\"><tr><th>Region and status</th><th>Requests</th></tr>");
        // snapshot returns a sorted copy, so rows come out in key order and requests that finish
        // during rendering do not disturb the loop.
        for (Map.Entry<String, Long> e : sink.snapshot().entrySet()) {
            // Keys are escaped before they are written into the HTML; counts are numbers and need
            // no escaping.
            b.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(e.getKey())).append("</td><td>").append(e.getValue()).append("</td></tr>");
        }
        b.append("</table></body></html>\n");
        HtmlWriter.writeHtml(response, b.toString());
    }

    @Override
    public String getTitle() {
        return "S3 Regions";
    }

    @Override
    public String getPath() {
        // The path of this module on the status pages.
        return "/s3regions";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
