/*
 * Renders each selection entry it is given as one HTML table row, appended to a builder the caller
 * owns, and asks the status page only for the details cell.
 */
package com.peldavik.registry.placement;

import java.util.function.Consumer;

/** Writes one table row per recorded replica selection of the {@link PlacementStatusPage}. */
class SelectionRowWriter implements Consumer {
    private final PlacementStatusPage page;
    private final StringBuilder html;

    SelectionRowWriter(PlacementStatusPage page, StringBuilder html) {
        this.page = page;
        this.html = html;
    }

    @Override
    public void accept(Object o) {
        // The raw Consumer takes Object, so an element of any other type fails here with a
        // ClassCastException.
        SelectionEntry entry = (SelectionEntry) o;
        html.append("<tr><td>").append(entry.timestamp).append("</td><td>Selection for ")
                .append(PlacementStatusPage.escape(entry.volume.getVolumeName())).append("</td><td>")
                .append(page.buildSelectionDetails(entry)).append("</td></tr>\n");
    }
}
