/*
 * Holds two icon widgets and shows exactly one of them: the plain icon when inactive and the
 * active icon when active. It starts out inactive.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * The icon of a menu entry, in an inactive and an active look.
 */
public class MenuIconContainer extends Composite {
  private final Widget icon;
  private final Widget activeIcon;

  public MenuIconContainer(Widget icon, Widget activeIcon) {
    this.icon = icon;
    this.activeIcon = activeIcon;
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().menuIcon());
    panel.add(icon);
    panel.add(activeIcon);
    initWidget(panel);
    setActive(false);
  }

  public void setActive(boolean active) {
    // Only visibility changes, so both widgets stay in the panel all the time.
    icon.setVisible(!active);
    activeIcon.setVisible(active);
  }
}
