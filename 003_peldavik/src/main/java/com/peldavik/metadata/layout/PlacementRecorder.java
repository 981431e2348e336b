/*
 * Keeps a bounded in-memory log of placement events and shows it as an HTML table on the status
 * page. Each record method turns its arguments into a five-field string record (time in ms, kind,
 * volume, file, detail) and hands it to add. Once the limit is reached, add drops the oldest
 * record. render reads the same deque under the same lock, so rows appear oldest first.
 */
package com.peldavik.metadata.layout;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfigurationOrBuilder;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Keeps the latest placement decisions (new segments, corrections, replacements) for the status page. */
public class PlacementRecorder extends StatusModule {

    /**
     * When 200 records are held, adding the next one first removes the oldest, so the count never
     * goes above this.
     */
    static final int MAX_RECORDS = 200;

    /**
     * ArrayDeque is not thread-safe, so add and render both synchronize on this deque while using
     * it.
     */
    private final Deque<String[]> records = new ArrayDeque<>();

    private void add(String kind, ByteString volumeName, String file, String detail) {
        // The time is read before the lock is taken, so under contention two records can land in
        // the deque slightly out of time order.
        String[] record = {String.valueOf(System.currentTimeMillis()), kind, volumeName.toStringUtf8(), file, detail};
        synchronized (records) {
            if (records.size() >= MAX_RECORDS) {
                records.removeFirst();
            }
            records.addLast(record);
        }
    }

    /** A new segment placed on the devices (none: placement failed). */
    public void recordPlacement(VOLUMECONFIGURATION$PlacementConfigurationOrBuilder config, ByteString fileName,
            ByteString volumeName, int replicationFactor, int stripeCount, Collection<? extends Object> devices) {
        // Each device is cast to DeviceInfo; an element of any other type makes the cast throw
        // ClassCastException and nothing is recorded.
        List<Long> ids = new ArrayList<>();
        for (Object device : devices) {
            ids.add(((DeviceInfo) device).getDeviceRef().getDeviceId());
        }
        // An empty collection gives kind "placement failed". For example, 6 stripes of replication
        // factor 1 on devices 3 and 7 give the detail "6 x 1 on [3, 7] [...]", with the
        // configuration in one-line text format.
        add(devices.isEmpty() ? "placement failed" : "placement", volumeName, fileName.toStringUtf8(),
                stripeCount + " x " + replicationFactor + " on " + ids + " [" + TextFormat.shortDebugString(config) + "]");
    }

    public void recordCorrection(VOLUMECONFIGURATION$PlacementConfigurationOrBuilder config, int replicationFactor,
            ByteString volumeName, long fileId, int segmentIndex, int stripeIndex, MRCDATAMODEL$FileLayout layout,
            CorrectionList corrections) {
        // The file is identified by its numeric id, and the detail keeps only the corrections'
        // string form; the configuration and layout arguments do not appear in the record.
        add("correction", volumeName, String.valueOf(fileId), "segment " + segmentIndex + " stripe " + stripeIndex
                + " x " + replicationFactor + ": " + corrections);
    }

    public void recordReplacement(VOLUMECONFIGURATION$PlacementConfigurationOrBuilder config, int replicationFactor,
            ByteString volumeName, long fileId, int segmentIndex, int stripeIndex, MRCDATAMODEL$FileLayout layout,
            CorrectionList corrections) {
        // Produces the same record as recordCorrection apart from the kind "replacement".
        add("replacement", volumeName, String.valueOf(fileId), "segment " + segmentIndex + " stripe " + stripeIndex
                + " x " + replicationFactor + ": " + corrections);
    }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder sb = new StringBuilder(
                "<table><tr><th>Time (ms)</th><th>Kind</th><th>Volume</th><th>File</th><th>Details</th></tr>");
        synchronized (records) {
            for (String[] record : records) {
                sb.append("<tr>");
                for (String field : record) {
                    // Every field is HTML-escaped, because volume names, file names and
                    // configuration text may contain characters such as < or &.
                    sb.append("<td>").append(HtmlEscapers.htmlEscaper().escape(field)).append("</td>");
                }
                sb.append("</tr>");
            }
        }
        // The whole table is built while the lock is held, and the response is written only after
        // the lock is released.
        HtmlWriter.writeHtml(response, sb.append("</table>").toString());
    }

    @Override
    public String getTitle() {
        return "File Placement";
    }

    @Override
    public String getPath() {
        return "/placement";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
