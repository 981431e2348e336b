/*
 * Renders an HTML table with one row for each volume id the volume manager lists. Each row
 * combines whether the registry cache knows the volume with the maintenance, mirroring and
 * consistency state of its online metadata store.
 */
package com.peldavik.metadata.diagnostics;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;
import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Diagnostics of the open volumes: whether the registry knows them, their mode and mirroring,
 * and whether their database is consistent (initial checkpoint done).
 */
public class DiagnosticsPage extends StatusModule {

    private final VolumeManager volumes;
    private final VolumeCache registry;

    public DiagnosticsPage(VolumeManager volumes, VolumeCache registry) {
        this.volumes = volumes;
        this.registry = registry;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder sb = new StringBuilder("<table><tr><th>Volume</th><th>Registered</th><th>Maintenance</th>"
                + "<th>Mirrored</th><th>Consistent</th></tr>");
        for (ByteString volumeUuid : volumes.getVolumeIds()) {
            // This is null when the volume is not online here; the last three columns then read
            // false instead of failing.
            VolumeMetadataStore store = volumes.getMetadataDevices().getOnlineVolume(volumeUuid);
            DIRVOLUMES$RegisteredVolume registered = registry.getVolume(volumeUuid);
            // The volume id bytes are decoded as UTF-8 and HTML-escaped before they are written
            // into the page.
            sb.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(volumeUuid.toStringUtf8()))
                    .append("</td><td>").append(registered != null)
                    .append("</td><td>").append(store != null && store.isMaintenance())
                    .append("</td><td>").append(store != null && store.isMirrored())
                    .append("</td><td>").append(store != null && store.isConsistent())
                    .append("</td></tr>");
        }
        // The rows are built into a single string and written through HtmlWriter in one call.
        HtmlWriter.writeHtml(response, sb.append("</table>").toString());
    }

    @Override
    public String getTitle() {
        return "Volume Diagnostics";
    }

    @Override
    public String getPath() {
        return "/diagnostics";
    }

    @Override
    public boolean isPublic() {
        // The page reports itself as not public.
        return false;
    }
}
