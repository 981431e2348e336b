/*
 * Renders a non-public status page as one HTML string and writes it out through HtmlWriter. The
 * page lists the online metadata device ids, then a table with one row per volume database, giving
 * its name and the device value it maps to.
 */
package com.peldavik.metadata.volumes;

import com.google.common.html.HtmlEscapers;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;
import java.io.IOException;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The metadata devices of the service and the volume databases each of them holds. */
public class VolumeManagerPage extends StatusModule {

    private final VolumeManager volumes;

    public VolumeManagerPage(VolumeManager volumes) {
        this.volumes = volumes;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The online device ids are appended in their string form, ahead of the table header.
        StringBuilder sb = new StringBuilder("<p>Online devices: ")
                .append(volumes.getMetadataDevices().getOnlineDeviceIds())
                .append("</p><table><tr><th>Volume database</th><th>Device</th></tr>");
        // Database names are HTML-escaped before they go into a cell. The device values are Longs
        // and are appended as they are.
        for (Map.Entry<String, Long> database : volumes.listVolumeDatabases(false).entrySet()) {
            sb.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(database.getKey())).append("</td><td>")
                    .append(database.getValue()).append("</td></tr>");
        }
        // The table is closed here and the whole page is written in a single call.
        HtmlWriter.writeHtml(response, sb.append("</table>").toString());
    }

    @Override
    public String getTitle() {
        return "Volume Manager";
    }

    @Override
    public String getPath() {
        return "/volumeManager";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
