/*
 * Renders a non-public status page at path "/objectloader" titled "Object Loader". It asks the
 * loader for a status dump, blocks in await(5000L) for the resulting map, and writes that map as
 * an HTML table between the page header and footer.
 */
package com.peldavik.data.objectloader;

import com.peldavik.foundation.concurrent.CompletionWaiter;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObjectLoaderStatusHandler extends StatusModule {
    private final ObjectLoaderApi loader;
    
    public ObjectLoaderStatusHandler(final ObjectLoaderApi loader) {
        this.loader = loader;
    }

    @Override
    public void render(final String path, final HttpServletRequest req, final HttpServletResponse resp) {
        final StringBuilder b = new StringBuilder();
        HtmlWriter.writeHeader(b, getTitle());
        
        try {
            final CompletionWaiter waiter = CompletionWaiter.create();
            loader.dumpStatus(waiter);
            b.append(HtmlTables.mapTable((Map) waiter.await(5000L), false));
        } catch (Throwable t) {
            b.append("Caught exception from getStatus: <pre>" + t + "</pre>");
        }
        
        b.append(HtmlWriter.pageFooter());
        
        HtmlWriter.writeHtml(resp, b.toString());      
    }

    @Override
    public String getTitle() {
        return "Object Loader";
    }

    @Override
    public String getPath() {
        return "/objectloader";
    }

    @Override
    public boolean isPublic() {
        return false;
    }

}
