package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.user.client.ui.Widget;

/**
 * One row of a {@link ConfigTable}: a label and the widget that edits the setting, indented by
 * the given number of em.
 */
public class ConfigEntry {
  private final String label;
  private final Widget widget;
  private final double indentEm;

  public ConfigEntry(String label, Widget widget, double indentEm) {
    this.label = label;
    this.widget = widget;
    this.indentEm = indentEm;
  }

  public String getLabel() {
    return label;
  }

  public Widget getWidget() {
    return widget;
  }

  public double getIndentEm() {
    return indentEm;
  }
}
