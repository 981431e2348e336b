/*
 * Renders a status page for one remote configuration subscription: its stream id, and either a
 * note that no update has arrived or the time of the last update followed by that response in
 * protobuf text format. The HTML is built in a StringBuilder between the HtmlWriter header and
 * footer and written to the response in one call.
 */
package com.peldavik.common.registry;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.TextFormat;
import com.peldavik.common.config.RemoteConfigSubscriber;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationResponse;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.Date;

/** Shows the service's subscription to the registry's system configuration and its last update. */
public class HeartbeatPage extends StatusModule {

    private final RemoteConfigSubscriber subscription;

    public HeartbeatPage(RemoteConfigSubscriber subscription) {
        this.subscription = subscription;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder page = new StringBuilder();
        HtmlWriter.writeHeader(page, getTitle());
        CONFIGURATION$StreamSystemConfigurationResponse last = subscription.getLastResponse();
        // The stream id is HTML-escaped; with no response yet, getLastResponseMillis is never
        // read.
        page.append("<p>Stream ").append(HtmlEscapers.htmlEscaper().escape(subscription.getStreamId())).append(": ")
                .append(last == null ? "no update received yet"
                        : "last update " + new Date(subscription.getLastResponseMillis()))
                .append("</p>\n");
        if (last != null) {
            // The text-format dump is escaped, so characters such as < in field values show as
            // text inside the pre block.
            page.append("<pre>").append(HtmlEscapers.htmlEscaper().escape(TextFormat.printer().printToString(last))).append("</pre>\n");
        }
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

    @Override
    public String getTitle() {
        return "Registry configuration";
    }

    @Override
    public String getPath() {
        return "/registryconfig";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
