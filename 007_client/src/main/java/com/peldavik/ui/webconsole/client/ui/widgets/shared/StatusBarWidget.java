package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A horizontal usage bar with a text on the left and a value on the right, e.g.
 * "Logical disk space ... 42%". The fill color shows the level.
 */
public class StatusBarWidget extends Composite {
  public enum Level {
    NONE,
    OK,
    WARNING,
    CRITICAL
  }

  private final Label valueText = new Label();
  private final Label rightSideValue = new Label();
  private final FlowPanel fill = new FlowPanel();

  public StatusBarWidget() {
    FlowPanel panel = new FlowPanel();
    FlowPanel labels = new FlowPanel();
    labels.addStyleName(APPStyle.getCss().statusBarLabels());
    valueText.addStyleName(APPStyle.getCss().label12_16_R_g());
    rightSideValue.addStyleName(APPStyle.getCss().statusBarRightValue());
    labels.add(valueText);
    labels.add(rightSideValue);
    panel.add(labels);
    FlowPanel bar = new FlowPanel();
    bar.addStyleName(APPStyle.getCss().statusBar());
    fill.addStyleName(APPStyle.getCss().statusBarFill());
    bar.add(fill);
    panel.add(bar);
    initWidget(panel);
    setUsage(null);
  }

  public void setValueText(String text) {
    valueText.setText(text);
  }

  public void setRightSideValue(String text) {
    rightSideValue.setText(text);
  }

  /** The filled share of the bar, 0..1 (more is shown full); null empties it. */
  public void setUsage(Double fraction) {
    double width = fraction == null ? 0 : Math.max(0, Math.min(1, fraction)) * 100;
    fill.getElement().getStyle().setWidth(width, Style.Unit.PCT);
  }

  public void setLevel(Level level) {
    fill.setStyleName(APPStyle.getCss().statusBarWarning(), level == Level.WARNING);
    fill.setStyleName(APPStyle.getCss().statusBarCritical(), level == Level.CRITICAL);
  }
}
