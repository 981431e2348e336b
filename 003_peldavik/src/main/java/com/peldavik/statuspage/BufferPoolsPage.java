/*
 * Renders a protected status page under /buffers that wraps the buffer pool status text between
 * the shared header and footer. Because it keeps the default requiresLogin of true, StatusServer
 * normally puts it behind the login constraint.
 */
package com.peldavik.statuspage;

import com.peldavik.foundation.buffer.BufferPool;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BufferPoolsPage extends StatusModule {

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        // The pre tag keeps the status text's line breaks and column spacing.
        page.append("<pre>" + BufferPool.getStatus() + "</pre>");
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

    @Override
    public String getTitle() {
        return "Buffer Pools";
    }

    @Override
    public String getPath() {
        return "/buffers";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
