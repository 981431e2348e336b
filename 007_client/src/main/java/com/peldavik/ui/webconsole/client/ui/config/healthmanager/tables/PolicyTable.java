package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * The frame of a health manager policy editor: a checkbox to enable the policy, with the
 * policy's title and note, followed by the policy's items.
 */
public class PolicyTable extends Composite {

  /**
   * One item: a value widget with an optional title before it and a notice below it. Empty or
   * null texts are left out.
   */
  public static class PolicyItem {
    private final String notice;
    private final String tooltip;
    private final String title;
    private final Widget value;

    public PolicyItem(String notice, String tooltip, String title, Widget value) {
      this.notice = notice;
      this.tooltip = tooltip;
      this.title = title;
      this.value = value;
    }
  }

  private final CheckBox enableCheckBox;
  private final FlowPanel items = new FlowPanel();

  public PolicyTable(String title, String note, int widthPx) {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().configBox());
    panel.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);
    enableCheckBox = new CheckBox(title);
    enableCheckBox.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(enableCheckBox);
    Label noteLabel = new Label(note);
    noteLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
    panel.add(noteLabel);
    items.addStyleName(APPStyle.getCss().policyItems());
    panel.add(items);
    initWidget(panel);
  }

  /** Adds the item; the returned table holds the whole item, e.g. to hide it. */
  public FlexTableExtended addPolicyItem(PolicyItem item) {
    FlexTableExtended table = new FlexTableExtended(0);
    int row = 0;
    if (item.value != null) {
      int column = 0;
      if (item.title != null && !item.title.isEmpty()) {
        Label titleLabel = new Label(item.title);
        titleLabel.addStyleName(APPStyle.getCss().label14_16_R());
        table.setWidget(row, column++, titleLabel);
      }
      table.setWidget(row, column, item.value);
      row++;
    }
    if (item.notice != null && !item.notice.isEmpty()) {
      Label noticeLabel = new Label(item.notice);
      noticeLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
      table.setWidget(row, 0, noticeLabel);
    }
    if (item.tooltip != null) {
      table.setTitle(item.tooltip);
    }
    items.add(table);
    return table;
  }

  public void setEnableCheckBox(boolean enabled) {
    enableCheckBox.setValue(enabled);
  }

  public boolean getEnabled() {
    return enableCheckBox.getValue();
  }

  public void setReadOnly(boolean readOnly) {
    enableCheckBox.setEnabled(!readOnly);
  }
}
