/*
 * Builds one clickable menu entry. The entry is a row of content, either an icon container with a
 * title or any given widget, followed by a count label and a hidden status dot. The row is wrapped
 * in a focus panel whose clicks are passed to the click observers with no value. The owner
 * controls the entry's look through setActive, setCount and the status setters.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * One entry of the module menu: icon, title, a counter and a status dot. A click tells the
 * click observers.
 */
public class MenuEntryWidget extends Composite {
  private final Observable<Void> clickObservable = Observable.createObservable();
  private final FlowPanel panel = new FlowPanel();
  private final Label countLabel = new Label();
  private final Label statusLabel = new Label("\u25CF");
  /**
   * Stays null for entries built from a widget, which is why setActive checks it.
   */
  private MenuIconContainer icons;

  /** An entry with icon and title; sub menu entries are indented and smaller. */
  public MenuEntryWidget(String title, MenuIconContainer icons, boolean isSubMenuEntry) {
    this.icons = icons;
    panel.add(icons);
    Label titleLabel = new Label(title);
    titleLabel.addStyleName(APPStyle.getCss().menuEntryTitle());
    panel.add(titleLabel);
    if (isSubMenuEntry) {
      panel.addStyleName(APPStyle.getCss().subMenuEntry());
    }
    // init() must run last: it appends the count and the status after the content and calls
    // initWidget, which may happen only once.
    init();
  }

  /** An entry showing any widget, e.g. the header with the cluster name. */
  public MenuEntryWidget(Widget content) {
    panel.add(content);
    init();
  }

  private void init() {
    countLabel.addStyleName(APPStyle.getCss().menuEntryCount());
    statusLabel.addStyleName(APPStyle.getCss().menuEntryStatus());
    statusLabel.setVisible(false);
    panel.add(countLabel);
    panel.add(statusLabel);
    panel.addStyleName(APPStyle.getCss().menuEntry());
    // The focus panel wraps the whole row, so a click anywhere on it reaches the click observers.
    FocusPanel focusPanel = new FocusPanel(panel);
    focusPanel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        clickObservable.notifyObservers(null);
      }
    });
    initWidget(focusPanel);
  }

  public HandlerRegistration addClickObserver(Observer<Void> observer) {
    return clickObservable.registerObserver(observer);
  }

  public void setActive(boolean active) {
    // Toggles the active style on the inner row, not on the focus panel.
    panel.setStyleName(APPStyle.getCss().menuEntryActive(), active);
    if (icons != null) {
      icons.setActive(active);
    }
  }

  public void setCount(String count) {
    // Null clears the count.
    countLabel.setText(count == null ? "" : count);
  }

  public void setStatusIndicator(ModuleMenuView.Status status) {
    // The dot is hidden for null and for NONE, while OK shows it with neither the warning nor the
    // error style. Both styles are set or cleared on every call, so going from WARNING to ERROR
    // drops the old style.
    statusLabel.setVisible(status != null && status != ModuleMenuView.Status.NONE);
    statusLabel.setStyleName(APPStyle.getCss().statusWarning(),
        status == ModuleMenuView.Status.WARNING);
    statusLabel.setStyleName(APPStyle.getCss().statusError(),
        status == ModuleMenuView.Status.ERROR);
  }

  public void setStatusTooltip(String tooltip) {
    statusLabel.setTitle(tooltip);
  }
}
