/*
 * Keeps two bounded histories, one of replica selections and one of corrections, filled through
 * recordSelection and recordCorrection, and renders both as HTML tables at /vrptv. Rendering walks
 * each history with forEachSynchronized, handing a row writer this page and the shared buffer. The
 * package-private build methods format one entry's details, both starting from buildCommonDetails,
 * which holds the volume's placement settings, so selection and correction rows show the same base
 * fields.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.BoundedHistory;
import com.peldavik.statuspage.HtmlTables;
import com.peldavik.statuspage.HtmlWriter;
import com.peldavik.statuspage.StatusModule;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A status page showing recent replica placements and corrections for informational purposes.
 */
public class PlacementStatusPage extends StatusModule {
    /**
     * Caps each history; the default is 50 entries.
     */
    private static final IntegerConstant BUFFER_LIMIT =
            new IntegerConstant("dir.statusServer.placement_details.bufferLimit", 50);

    /**
     * Both capacities are read once when the page is created, so a later change to the constant
     * does not resize them.
     */
    private final BoundedHistory selectionBuffer = new BoundedHistory<>(BUFFER_LIMIT.get());
    private final BoundedHistory correctionBuffer = new BoundedHistory<>(BUFFER_LIMIT.get());

    /**
     * The entry keeps the passed collections as given, so later changes by the caller show up on
     * the page.
     */
    public void recordSelection(VolumePlacement volume, Collection knownDevices, Collection selectedDevices) {
        selectionBuffer.add(new SelectionEntry(volume, knownDevices, selectedDevices));
    }

    public void recordCorrection(VolumePlacement volume, Collection knownDevices, CorrectionList corrections) {
        correctionBuffer.add(new CorrectionEntry(volume, knownDevices, corrections));
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // The whole page is built in memory and written in one call: header, selection table,
        // correction table, then the closing tags.
        StringBuilder html = new StringBuilder();
        HtmlWriter.writeHeader(html, getTitle());
        html.append("<table class=\"mainTable\">\n");
        selectionBuffer.forEachSynchronized(new SelectionRowWriter(this, html));
        html.append("</table>\n");

        html.append("<table class=\"mainTable\">\n");
        correctionBuffer.forEachSynchronized(new CorrectionRowWriter(this, html));
        html.append("</table>\n");
        html.append("</body></html>\n");

        HtmlWriter.writeHtml(response, html.toString());
    }

    String buildSelectionDetails(SelectionEntry entry) {
        Map info = buildCommonDetails(entry.volume, entry.knownDevices);
        info.put("Selected devices", HtmlTables.joinValues(entry.selectedDevices, true));
        // The UUID row is added only for a non-empty UUID, so entries without one simply lack that
        // row.
        if (!Strings.isNullOrEmpty(entry.volume.getVolumeUuid()))
            info.put("UUID", entry.volume.getVolumeUuid());
        return HtmlTables.mapTable(info, true);
    }

    String buildCorrectionDetails(CorrectionEntry entry) {
        Map info = buildCommonDetails(entry.volume, entry.knownDevices);
        info.put("Replica set state", entry.corrections.replicaSetState().toString());
        info.put("Corrections", HtmlTables.joinValues(entry.corrections, true));
        return HtmlTables.mapTable(info, true);
    }

    private Map buildCommonDetails(VolumePlacement volume,
            Collection knownDevices) {
        // A TreeMap sorts the rows by label, so they appear alphabetically rather than in
        // insertion order; for example Corrections lands before Failure domain type.
        Map info = Maps.newTreeMap();
        info.put("Replication factor", Integer.toString(volume.getReplicationFactor()));
        info.put("Required device tags", HtmlTables.joinValues(volume.getRequiredDeviceTags(), true));
        info.put("Forbidden device tags", HtmlTables.joinValues(volume.getForbiddenDeviceTags(), true));
        // A null failure domain type is shown as MACHINE.
        info.put("Failure domain type", volume.getFailureDomainType() != null ? volume
                .getFailureDomainType().toString() : "MACHINE");
        info.put("Known devices", HtmlTables.joinValues(knownDevices, false));

        return info;
    }

    /** Escapes the HTML special characters of a name shown on the page. */
    static String escape(String text) {
        // Null becomes an empty string.
        if (text == null) return "";
        // The ampersand is replaced first, so the ampersands inside the entities added by the
        // later replacements are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    @Override
    public String getTitle() {
        return "Volume Replica Placement Table";
    }

    @Override
    public String getPath() {
        return "/vrptv";
    }

    @Override
    public boolean isPublic() {
        return false;
    }
}
