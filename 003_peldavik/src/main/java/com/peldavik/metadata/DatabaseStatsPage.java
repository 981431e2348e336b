/*
 * Renders a status page at /volumeDatabases with one table row per volume id the volume manager
 * reports, showing whether that volume is active. The page is marked as not public.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.VolumeManager;
import com.google.common.html.HtmlEscapers;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the volume databases this service holds and whether they are active.
 */
class DatabaseStatsPage extends StatusModule {
    private final VolumeManager volumes;

    DatabaseStatsPage(VolumeManager volumes) {
        this.volumes = volumes;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder sb = new StringBuilder("<table><tr><th>Volume</th><th>Active</th></tr>");
        for (ByteString volume : volumes.getVolumeIds()) {
            // Each volume id is decoded as UTF-8 and HTML-escaped before it goes into its cell;
            // the active flag prints as true or false.
            sb.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(volume.toStringUtf8())).append("</td><td>")
                    .append(volumes.isVolumeActive(volume)).append("</td></tr>");
        }
        // The table is closed only after the loop, so with no volumes the page shows just the
        // header row.
        HtmlWriter.writeHtml(response, sb.append("</table>").toString());
    }

    @Override
    public String getTitle() {
        return "Volume Databases";
    }

    @Override
    public String getPath() {
        return "/volumeDatabases";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
