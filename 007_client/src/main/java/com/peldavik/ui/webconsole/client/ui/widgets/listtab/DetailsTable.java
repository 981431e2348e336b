/*
 * A box with a header label above one content slot. Callers set the title through Builder, then
 * place or replace the body with setWidget.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A titled box holding one widget.
 */
public class DetailsTable extends Composite {
  public static class Builder {
    /**
     * If no title is set, the header label is still added, with empty text.
     */
    private String title = "";

    public Builder title(String title) {
      this.title = title;
      return this;
    }

    public DetailsTable build() {
      return new DetailsTable(title);
    }
  }

  private final SimplePanel content = new SimplePanel();

  private DetailsTable(String title) {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().detailsTable());
    Label titleLabel = new Label(title);
    titleLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(titleLabel);
    panel.add(content);
    initWidget(panel);
  }

  public void setWidget(Widget widget) {
    // The slot is a SimplePanel, so a new widget replaces the previous one rather than being added
    // next to it.
    content.setWidget(widget);
  }
}
