/*
 * A base class for sub menus. Subclasses add one entry per sub module, and a click on an entry is
 * passed to the observers as that sub module. The entries are kept in insertion order for
 * setActive, and the title label sits above them.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView.SubModule;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sub menu: one entry per sub module. A click on an entry tells the observers which.
 */
public abstract class SubMenuGroup extends Composite {
  private final Observable<SubModule> clickObservable = Observable.createObservable();
  /**
   * Adding the same sub module twice replaces the map entry, but the first widget and its click
   * observer stay in the panel.
   */
  private final Map<SubModule, MenuEntryWidget> entries = new LinkedHashMap<>();
  private final FlowPanel panel = new FlowPanel();

  protected SubMenuGroup(String title) {
    panel.addStyleName(APPStyle.getCss().subMenuGroup());
    com.google.gwt.user.client.ui.Label titleLabel =
        new com.google.gwt.user.client.ui.Label(title);
    titleLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(titleLabel);
    initWidget(panel);
  }

  protected void addEntry(final SubModule subModule, MenuEntryWidget entry) {
    entries.put(subModule, entry);
    panel.add(entry);
    entry.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        // Each observer closes over its own sub module, so the click reports which entry was hit.
        clickObservable.notifyObservers(subModule);
      }
    });
  }

  protected MenuEntryWidget getEntry(SubModule subModule) {
    return entries.get(subModule);
  }

  public HandlerRegistration addSubmenuClickedObserver(Observer<SubModule> observer) {
    return clickObservable.registerObserver(observer);
  }

  /** Marks the sub module's entry; every other entry is made inactive. */
  public void setActive(SubModule subModule, boolean active) {
    for (Map.Entry<SubModule, MenuEntryWidget> entry : entries.entrySet()) {
      // When active is false, every entry is made inactive, whatever sub module is given.
      entry.getValue().setActive(active && entry.getKey() == subModule);
    }
  }
}
