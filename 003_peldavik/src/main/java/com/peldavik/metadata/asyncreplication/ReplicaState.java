/*
 * Status page module that renders every registered dispatcher as HTML. Each ListSource delivers
 * rows whose first entry is a summary of label/value pairs, followed by one nine-column row per
 * job. Unless the request URI ends in "/full", the job table is cut to LIST_LIMIT rows and a link
 * to the full view is added.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.Maps;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.ListSource;
import com.peldavik.statuspage.StatusModule;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReplicaState extends StatusModule {
    private static final long LIST_LIMIT = 30L;
    /**
     * Maps each ListSource to its display name; a concurrent map, so register and unregister can
     * run while a page is being rendered.
     */
    private final Map dispatchers;

    public ReplicaState() {
        dispatchers = Maps.newConcurrentMap();
    }

    public void register(ListSource source, String source_identifer) {
        dispatchers.put(source, source_identifer);
    }

    public void unregister(ListSource source) {
        dispatchers.remove(source);
    }

    @Override
    public void render(String requestPath, HttpServletRequest req,
            HttpServletResponse resp) {
        // The whole job list is shown only when the request URI ends in "/full"; any other request
        // is cut to LIST_LIMIT rows.
        boolean truncated = !String.valueOf(req.getRequestURI()).endsWith(
                "/full");

        StringBuilder sb = new StringBuilder();
        HtmlWriter.writeHeader(sb, "Copy Dispatcher");
        sb.append("<h2>Copy Dispatcher</h2>\n");
        sb.append("Number of active dispatchers: ");
        sb.append(dispatchers.size());
        sb.append("<br><br>\n");
        for (Map.Entry entry : (Set<Map.Entry>)dispatchers.entrySet()) {
            ListSource source = (ListSource)entry.getKey();
            List<List<String>> rows = source.getItems();
            assert rows.size() >= 1;
            sb.append("<h3>Dispatcher: ");
            sb.append((String)entry.getValue());
            sb.append("</h3>\n");
            sb.append("<table class=\"mainTable\">");
            List<String> row = rows.get(0);
            // Entries are taken in pairs, label then value, so the summary row must have an even
            // number of entries.
            for (int i = 0; i < row.size(); i += 2) {
                sb.append("<tr class=\"mainTable\"><td>");
                sb.append(row.get(i));
                sb.append("</td><td>");
                sb.append(row.get(i + 1));
                sb.append("</td></tr>");
            }
            sb.append("</table><p/>\n");
            // A source that returns only its summary row has no jobs to show.
            if (rows.size() <= 1) {
                sb.append("No copy jobs dispatched.");
            } else {
                if (truncated && rows.size() > LIST_LIMIT) {
                    sb.append("Last ");
                    sb.append(LIST_LIMIT);
                    sb.append(" pending copy jobs");
                    sb.append(" <a href=\"");
                    sb.append(getPath());
                    sb.append("/full\">[show all]</a>:<br><br>");
                }
                sb.append("<table class=\"mainTable\"><tr>\n");
                sb.append("<th>Job ID</th>\n");
                sb.append("<th>File ID</th>\n");
                sb.append("<th>Service UUID</th>\n");
                sb.append("<th>LSN/Checkpoint File ID</th>\n");
                sb.append("<th>mtime</th>\n");
                sb.append("<th>Bytes Copied</th>\n");
                sb.append("<th>Retries</th>\n");

                sb.append("<th>Last Job Change</th>\n");
                sb.append("<th>Last Job Poll</th></tr>\n");
                // Starts at 1 to skip the summary. When truncated, it stops after index
                // LIST_LIMIT.
                for (int i = 1; i < rows.size(); i++) {
                    // With 50 job rows, rows 1 to 30 are shown and the loop stops at row 31.
                    if (truncated && i > LIST_LIMIT) {
                        break;
                    }
                    row = rows.get(i);
                    // Each job row is rendered with 9 columns, matching the header above.
                    sb.append(HtmlTables.tableRow(row, 9));
                }

                sb.append("</table><br><br>\n");
            }
        }
        HtmlWriter.writeFooter(sb);
        HtmlWriter.writeHtml(resp, sb.toString());
    }

    @Override
    public boolean isPublic() {
        return false;
    }

    @Override
    public String getTitle() {
        return "Copy Dispatcher";
    }

    @Override
    public String getPath() {
        return "/dispatcher";
    }
}
