/*
 * Renders an HTML status page of the started storage devices from a map that record and remove
 * keep by device id; each request lists the devices registered at that moment.
 */
package com.peldavik.data.storage;

import com.peldavik.data.ondisk.StorageContext;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Status page of the started storage devices: directory, capacity and free space. */
public class DeviceStatistics extends StatusModule {
    /**
     * Sorted by device id, so rows appear in ascending id order; iteration tolerates record and
     * remove running at the same time.
     */
    private final Map<Long, StorageContext> devices = new ConcurrentSkipListMap<>();

    public void record(long deviceId, StorageContext store) {
        devices.put(deviceId, store);
    }

    public void remove(long deviceId) {
        devices.remove(deviceId);
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        HtmlWriter.writeHeader(sb, getTitle());
        sb.append("Storage devices</h1>\n");
        Map<String, String> rows = new LinkedHashMap<>();
        for (Map.Entry<Long, StorageContext> e : devices.entrySet()) {
            File root = e.getValue().getRoot();
            // For example, device 3 rooted at /srv/d3 with 500 usable of 1000 total bytes gives
            // the row "3" with "/srv/d3: 500 of 1000 bytes free"; getUsableSpace and getTotalSpace
            // return 0 for a path that names no partition.
            rows.put(String.valueOf(e.getKey()), root + ": " + root.getUsableSpace() + " of "
                    + root.getTotalSpace() + " bytes free");
        }
        sb.append(HtmlTables.mapTable(rows, false));
        HtmlWriter.writeFooter(sb);
        HtmlWriter.writeHtml(response, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Storage devices";
    }

    @Override
    public String getPath() {
        return "/devicestats";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
