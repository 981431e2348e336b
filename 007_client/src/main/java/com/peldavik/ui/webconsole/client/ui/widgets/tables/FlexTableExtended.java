package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Widget;

/**
 * A FlexTable with the same cell spacing and padding everywhere, and an optional right padding
 * for every cell that gets a widget.
 */
public class FlexTableExtended extends FlexTable {
  private Integer cellPaddingRightPx;

  public FlexTableExtended(int cellSpacingAndPadding) {
    setCellSpacing(cellSpacingAndPadding);
    setCellPadding(cellSpacingAndPadding);
  }

  /** Applies to the cells filled so far and to those filled later. */
  public void setCellPaddingRightPx(int px) {
    cellPaddingRightPx = px;
    for (int row = 0; row < getRowCount(); row++) {
      for (int column = 0; column < getCellCount(row); column++) {
        getCellFormatter().getElement(row, column).getStyle().setPaddingRight(px, Style.Unit.PX);
      }
    }
  }

  @Override
  public void setWidget(int row, int column, Widget widget) {
    super.setWidget(row, column, widget);
    if (cellPaddingRightPx != null) {
      getCellFormatter().getElement(row, column).getStyle()
          .setPaddingRight(cellPaddingRightPx, Style.Unit.PX);
    }
  }
}
