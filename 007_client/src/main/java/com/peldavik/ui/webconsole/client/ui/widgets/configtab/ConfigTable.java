/*
 * Builds a two-column settings table under an optional header and description. The constructor
 * stacks the optional labels and the table in one panel. Each addRow call then appends one row
 * below those already added, taking the label text, indent and value widget from a ConfigEntry.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * A titled table of settings, one {@link ConfigEntry} a row. An empty title or description is
 * left out.
 */
public class ConfigTable extends Composite {
  private final FlexTableExtended table = new FlexTableExtended(0);

  public ConfigTable(String title, String description) {
    FlowPanel panel = new FlowPanel();
    if (title != null && !title.isEmpty()) {
      Label titleLabel = new Label(title);
      titleLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
      panel.add(titleLabel);
    }
    if (description != null && !description.isEmpty()) {
      Label descriptionLabel = new Label(description);
      descriptionLabel.addStyleName(APPStyle.getCss().label14_18_R());
      panel.add(descriptionLabel);
    }
    table.addStyleName(APPStyle.getCss().configTable());
    panel.add(table);
    initWidget(panel);
  }

  public void addRow(ConfigEntry entry) {
    // Rows go in at the current row count, so entries appear in call order: on an empty table the
    // first entry lands in row 0 and the next in row 1.
    int row = table.getRowCount();
    Label label = new Label(entry.getLabel());
    label.addStyleName(APPStyle.getCss().label14_16_R());
    // The indent is in em, so an entry with indent 2 is shifted right by twice the label's font
    // size.
    label.getElement().getStyle().setPaddingLeft(entry.getIndentEm(), Style.Unit.EM);
    table.setWidget(row, 0, label);
    table.setWidget(row, 1, entry.getWidget());
    // Both cells align to the top, so the label stays level with the first line of a value widget
    // that is taller than it.
    table.getCellFormatter().setVerticalAlignment(row, 0, HasVerticalAlignment.ALIGN_TOP);
    table.getCellFormatter().setVerticalAlignment(row, 1, HasVerticalAlignment.ALIGN_TOP);
  }
}
