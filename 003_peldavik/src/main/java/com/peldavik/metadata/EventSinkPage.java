/*
 * Renders a plain-text status page at /policyEvents inside a pre block. It shows the event sink's
 * string form, the facade's count of volumes with a policy engine, and the volume index's string
 * form.
 */
package com.peldavik.metadata;

import com.peldavik.metadata.facade.MetadataFacade;
import com.google.common.html.HtmlEscapers;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows how many policy rule updates arrived and the volumes they apply to.
 */
class EventSinkPage extends StatusModule {
    private final EventSink eventSink;
    private final MetadataFacade facade;
    private final Object volumeIndex;

    EventSinkPage(EventSink eventSink, MetadataFacade facade, Object volumeIndex) {
        this.eventSink = eventSink;
        this.facade = facade;
        this.volumeIndex = volumeIndex;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The whole text is escaped at once, so nothing from the sink or the index can add markup.
        // A null volume index prints as null through string concatenation.
        HtmlWriter.writeHtml(response, "<pre>" + HtmlEscapers.htmlEscaper().escape(eventSink + "\nvolumes with policy engine: " + facade.getPolicyEngineCount() + "\n" + volumeIndex) + "</pre>");
    }

    @Override
    public String getTitle() {
        return "Policy Rule Events";
    }

    @Override
    public String getPath() {
        return "/policyEvents";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
