/*
 * Serves a non-public status page that shows the service and device counts and the redundancy
 * details held by a ServiceCounts instance as a two-column HTML table. StatusModule callers read
 * getTitle, getPath and isPublic to register the page. render builds the whole document in one
 * StringBuilder, starting with the header HtmlWriter writes for the title and ending with the
 * closing body and html tags, then hands the string to HtmlWriter to send. Each getter is called
 * during render, so every request shows the values the shared ServiceCounts holds at that moment.
 */
package com.peldavik.registry.policies;

import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoPoliciesPage extends StatusModule {
    /**
     * Source of every value on the page; this class only reads it and never replaces it.
     */
    private final ServiceCounts counts;

    public AutoPoliciesPage(ServiceCounts counts) {
        this.counts = counts;
    }

    @Override
    public String getTitle() {
        return "Policies - Auto Policies";
    }

    @Override
    public String getPath() {
        // Address the page is reached under; changing it moves the page.
        return "/auto_policies";
    }

    @Override
    public boolean isPublic() {
        // Returning false marks the page as not public; what that restricts is decided by whoever
        // serves StatusModule pages.
        return false;
    }

    @Override
    public void render(String s, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {
        // The path string and the request are not used, so the output depends only on counts.
        StringBuilder sb = new StringBuilder();
        HtmlWriter.writeHeader(sb, getTitle());
        sb.append("<table class=\"mainTable\">\n");
        // The header row holds two empty cells, giving the table its two columns without labels.
        sb.append("<tr class=\"mainTable\"><th></th><th></th></tr>\n");
        // Each row appends the getter's result in its default string form inside a pre block; rows
        // appear in the order they are appended here.
        sb.append("<tr class=\"mainTable\"><td>Data device service count</td><td><pre>").append(counts.getDataDeviceServiceCount()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>HDD data service count</td><td><pre>").append(counts.getHddDataServiceCount()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>SSD data service count</td><td><pre>").append(counts.getSsdDataServiceCount()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Min. data device count per service</td><td><pre>").append(counts.getMinDataDeviceCountPerService()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Min. HDD count per service</td><td><pre>").append(counts.getMinHddCountPerService()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Min. SSD count per service</td><td><pre>").append(counts.getMinSsdCountPerService()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Metadata service count</td><td><pre>").append(counts.getMetadataServiceCount()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Replication redundancy details any</td><td><pre>").append(counts.getReplicationRedundancyAny()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Replication redundancy details HDD</td><td><pre>").append(counts.getReplicationRedundancyHdd()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Replication redundancy details SSD</td><td><pre>").append(counts.getReplicationRedundancySsd()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>EC redundancy details HDD</td><td><pre>").append(counts.getEcRedundancyHdd()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>EC redundancy details SSD</td><td><pre>").append(counts.getEcRedundancySsd()).append("</pre></td></tr>\n");
        sb.append("<tr class=\"mainTable\"><td>Metadata replication</td><td><pre>").append(counts.getMetadataReplication()).append("</pre></td></tr>\n");
        sb.append("</table>\n");
        // Closes the document begun by writeHeader, so new rows must be appended before the table
        // is closed.
        sb.append("</body></html>\n");
        HtmlWriter.writeHtml(httpServletResponse, sb.toString());
    }
}
