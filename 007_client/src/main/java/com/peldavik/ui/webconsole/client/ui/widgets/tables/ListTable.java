package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A table with a header row and one row per entity.
 */
public class ListTable extends FlexTableExtended {
  public ListTable(String... headers) {
    super(0);
    addStyleName(APPStyle.getCss().listTable());
    for (int i = 0; i < headers.length; i++) {
      setText(0, i, headers[i]);
    }
    getRowFormatter().addStyleName(0, APPStyle.getCss().listTableHeader());
  }

  /** Removes every row but the header. */
  public void clearRows() {
    while (getRowCount() > 1) {
      removeRow(1);
    }
  }

  /** Appends a row; String cells become labels. Returns the row index. */
  public int addRow(Object... cells) {
    int row = getRowCount();
    for (int i = 0; i < cells.length; i++) {
      Object cell = cells[i];
      setWidget(row, i, cell instanceof Widget ? (Widget) cell
          : new Label(cell == null ? "\u2014" : String.valueOf(cell)));
    }
    return row;
  }
}
