package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * The header row of a group in a list: a header label (the group name) followed by context
 * labels (counts and facts of the group).
 */
public class GroupRow {
  public static class Builder {
    private final EntryRow.Builder row = new EntryRow.Builder();

    public Builder addHeaderLabel(Label label, int widthPx, int marginLeftPx, int marginRightPx) {
      label.addStyleName(APPStyle.getCss().label14_17_M());
      row.addLabel(label, widthPx, marginLeftPx, marginRightPx);
      return this;
    }

    public Builder addDataContextLabel(Widget label, Integer widthPx, int marginLeftPx,
        int marginRightPx) {
      EntryRow.decorateLabelAsGroupContext(label);
      row.addWidget(label, widthPx, marginLeftPx, marginRightPx);
      return this;
    }

    public Widget build() {
      Widget widget = row.build();
      widget.addStyleName(APPStyle.getCss().groupRow());
      return widget;
    }
  }

  private GroupRow() {
  }
}
