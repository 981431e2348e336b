/*
 * Serves a non-public status page that lists, for each registered device, the files its open file
 * table reports. Tables can be registered and unregistered while a page renders, because iterating
 * the concurrent map does not fail on concurrent changes.
 */
package com.peldavik.data.capability;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Status page of the files open on each device (their capabilities and state). */
public class CapabilityRegistry extends StatusModule {
    /**
     * A device is the key, so registering it again replaces its earlier table.
     */
    private final Map<ConfigHelper, OpenFileTable> tables = new ConcurrentHashMap<>();

    public void register(ConfigHelper device, OpenFileTable table) {
        tables.put(device, table);
    }

    public void unregister(ConfigHelper device) {
        tables.remove(device);
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        HtmlWriter.writeHeader(sb, getTitle());
        sb.append("Open files</h1>\n");
        for (Map.Entry<ConfigHelper, OpenFileTable> e : tables.entrySet()) {
            sb.append("<h2>").append(e.getKey()).append("</h2>\n");
            // LinkedHashMap keeps the rows in the order the open file info iterates.
            Map<String, String> rows = new LinkedHashMap<>();
            // The entries come back untyped, so each is cast, and String.valueOf renders a null
            // key or value as "null".
            for (Object o : e.getValue().getOpenFileInfo().entrySet()) {
                Map.Entry<?, ?> file = (Map.Entry<?, ?>) o;
                rows.put(String.valueOf(file.getKey()), String.valueOf(file.getValue()));
            }
            sb.append(HtmlTables.mapTable(rows, true));
        }
        HtmlWriter.writeFooter(sb);
        HtmlWriter.writeHtml(response, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Open files";
    }

    @Override
    public String getPath() {
        return "/openfiles";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
