/*
 * Serves an internal status page that lists the database index pages as links and routes requests
 * below its path to the matching SecondaryIndexPage. The constructor sorts the given list in place
 * by title, so the caller's list must be modifiable. Links render in that order, and path lookup
 * walks the pages in the same order. Paths match case-insensitively, with or without a trailing
 * slash. An unmatched path gets a 404 and an error log entry.
 */
package com.peldavik.registry;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DatabaseTablesPage extends StatusModule {
    /**
     * Sub-page paths are built as DB_PATH + "/" + name, so a trailing slash here would produce
     * "//" in every sub-page URL.
     */
    static final String DB_PATH = "/db"; // no trailing slash

    private final List<SecondaryIndexPage> pages;

    public DatabaseTablesPage(List<SecondaryIndexPage> pages) {
        this.pages = pages;
        Collections.sort(this.pages, new PageTitleComparator(this));
    }

    @Override
    public String getTitle() {
        return "Registry Database Tables";
    }

    @Override
    public String getPath() {
        return DB_PATH;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Both "/db" and "/db/", in any letter case, show the listing rather than a sub-page.
        if (path.equalsIgnoreCase(DB_PATH) || path.equalsIgnoreCase(DB_PATH + "/")) {
            String title = getTitle();
            StringBuilder sb = new StringBuilder();

            HtmlWriter.writeHeader(sb, title);

            // Each link uses the page's own path and title, so the link targets are exactly the
            // paths matched in the loop below.
            for (SecondaryIndexPage page : pages) {
                sb.append(
                        "<a href=\"" + page.getPath() + "\">" + page.getTitle() + "</a></br>");
            }

            sb.append("</body></html>\n");
            HtmlWriter.writeHtml(response, sb.toString());

            return;
        }

        boolean found = false;
        // serve the sub pages below the database page, e.g. '/db/<index name>'.
        String path2 = path.replaceAll("\\+", " "); // workaround for encoded path that contains
        // '+'
        for (SecondaryIndexPage page : pages) {
            if (path2.equalsIgnoreCase(page.getPath())
                    || path2.equalsIgnoreCase(page.getPath() + "/")) {
                page.render(path, request, response);
                found = true;
                break;
            }
        }

        if (!found) {
            // The 404 is sent before logging, so the client response does not depend on the log
            // call.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Cannot find submodule for the path %s", path);
            return;
        }
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
