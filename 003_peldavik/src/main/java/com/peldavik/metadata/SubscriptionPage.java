/*
 * Serves the label subscription's state as a status page at /labels, marked not public. The page
 * is the subscription's toString inside a pre block, HTML-escaped.
 */
package com.peldavik.metadata;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the state of the label subscription the service keeps from the registry.
 */
class SubscriptionPage extends StatusModule {
    private final NotificationSubscription source;

    SubscriptionPage(NotificationSubscription source) {
        this.source = source;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Escaping makes characters such as < or & in the state show as text instead of markup,
        // e.g. a<b is written as a&lt;b.
        HtmlWriter.writeHtml(response, "<pre>" + HtmlEscapers.htmlEscaper().escape(source.toString()) + "</pre>");
    }

    @Override
    public String getTitle() {
        return "Label Subscription";
    }

    @Override
    public String getPath() {
        return "/labels";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
