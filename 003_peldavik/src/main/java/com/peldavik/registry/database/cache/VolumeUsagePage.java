/*
 * Renders an HTML status page on the primary registry replica, with one heading and one
 * preformatted block per volume taken from the quota pool database's volume usage caches. Any
 * other replica gets an unavailable response instead.
 */
package com.peldavik.registry.database.cache;

import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Status page listing the cached usage of every volume.
 */
public class VolumeUsagePage extends StatusModule {
    private final RegistryDatabase database;
    private final QuotaPoolDatabase usage;

    public VolumeUsagePage(RegistryDatabase database, QuotaPoolDatabase usage) {
        this.database = database;
        this.usage = usage;
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Returns before any HTML is built, so only the primary lists usage.
        if (!database.isPrimary()) {
            HtmlWriter.writeUnavailable(response, "This registry replica is not primary");
            return;
        }
        StringBuilder page = new StringBuilder();
        HtmlWriter.writeHeader(page, getTitle());
        for (VolumeUsageCache volume : usage.getVolumeUsages()) {
            // The heading shows the volume id decoded as UTF-8, and the block holds the text the
            // cache's toString produces.
            page.append("<h2>Volume ").append(volume.getVolumeId().toStringUtf8()).append("</h2><pre>")
                    .append(volume).append("</pre>\n");
        }
        // writeHeader opened the document, so only the closing body and html tags are added here.
        page.append("</body></html>\n");
        HtmlWriter.writeHtml(response, page.toString());
    }

    @Override
    public String getTitle() {
        return "Volume Usage";
    }

    @Override
    public String getPath() {
        return "/volumeusage";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
