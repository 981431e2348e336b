package com.peldavik.ui.webconsole.client.ui.widgets.details;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A titled cell of a details view: the title above the content, with a fixed width.
 */
public class DetailsCell extends Composite {
  public enum CellStyle {
    /** Title and content only. */
    PLAIN,
    /** Framed, to stand out from the cells around it. */
    BOXED
  }

  private final HTML title;

  public DetailsCell(CellStyle style, String title, Widget content, int widthPx) {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().detailsCell());
    if (style == CellStyle.BOXED) {
      panel.addStyleName(APPStyle.getCss().detailsCellBoxed());
    }
    panel.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);
    this.title = new HTML();
    this.title.setText(title);
    this.title.addStyleName(APPStyle.getCss().label12_16_R_g());
    panel.add(this.title);
    content.addStyleName(APPStyle.getCss().label12_16_M());
    panel.add(content);
    initWidget(panel);
  }

  protected HTML getTitleWidget() {
    return title;
  }
}
