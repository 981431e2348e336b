/*
 * Lays widgets out side by side in one row. The Builder owns a single FlowPanel: each add call
 * styles a widget as a row item, sets its width and margins inline and appends it. build then
 * wraps that panel in an EntryRow. addHtml and addLabel only narrow the parameter type and
 * delegate to addWidget.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * One row of a list: widgets side by side, each with an optional fixed width and its left and
 * right margins in px.
 */
public class EntryRow extends Composite {

  public static class Builder {
    private final FlowPanel row = new FlowPanel();

    public Builder() {
      row.addStyleName(APPStyle.getCss().entryRow());
    }

    public Builder setRowHeight(int px) {
      // A line height equal to the height centers a single line of text vertically;
      // setRowHeight(32) sets both to 32px.
      row.getElement().getStyle().setHeight(px, Style.Unit.PX);
      row.getElement().getStyle().setLineHeight(px, Style.Unit.PX);
      return this;
    }

    public Builder addWidget(Widget widget, Integer widthPx, int marginLeftPx, int marginRightPx) {
      widget.addStyleName(APPStyle.getCss().entryRowItem());
      Style style = widget.getElement().getStyle();
      // A null width sets no inline width, leaving it to the stylesheet or the content.
      if (widthPx != null) {
        style.setWidth(widthPx, Style.Unit.PX);
      }
      // Both margins are always set, so passing 0 removes any inline margin the widget had before.
      style.setMarginLeft(marginLeftPx, Style.Unit.PX);
      style.setMarginRight(marginRightPx, Style.Unit.PX);
      row.add(widget);
      return this;
    }

    public Builder addHtml(HTML html, Integer widthPx, int marginLeftPx, int marginRightPx) {
      return addWidget(html, widthPx, marginLeftPx, marginRightPx);
    }

    public Builder addLabel(Label label, Integer widthPx, int marginLeftPx, int marginRightPx) {
      return addWidget(label, widthPx, marginLeftPx, marginRightPx);
    }

    public EntryRow build() {
      return new EntryRow(row);
    }
  }

  /** Styles a label as context information of a group row (smaller, grey). */
  public static void decorateLabelAsGroupContext(Widget label) {
    label.addStyleName(APPStyle.getCss().groupContextLabel());
  }

  private EntryRow(FlowPanel row) {
    initWidget(row);
  }
}
