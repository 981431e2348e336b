/*
 * A collapsible group widget: a header made of an expand button and a clickable row from the
 * subclass, above an entries panel that starts hidden. The button keeps the expanded state.
 * Clicking it flips the state, updates the arrow and notifies expand observers, among them the one
 * registered here that shows or hides the entries. setExpanded sets state and visibility directly
 * without notifying anyone. Header clicks go to a separate observable with a null value.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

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
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A group of the services list: a header row, built by the subclass in {@link #createGroupRow}
 * (called from this constructor), an expand button, and the entries of the group, shown while
 * the group is expanded.
 */
public abstract class ServiceListGroup extends Composite {

  /** The expand/collapse button of a group. */
  public static class OptionsBox extends Composite {
    /**
     * Fired with the new state after each toggle. The group registers its own observer and exposes
     * others through addExpandObserver.
     */
    private final Observable<Boolean> expandObservable = Observable.createObservable();
    private final Label button = new Label("\u25B8");
    /**
     * Starts false, matching the hidden entries panel.
     */
    private boolean expanded;

    OptionsBox() {
      button.addStyleName(APPStyle.getCss().expandButton());
      button.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          fireClickExpandButton();
        }
      });
      initWidget(button);
    }

    /** Toggles the group as a click on the button does. */
    public void fireClickExpandButton() {
      // The state flips before notifying, so observers get the new value.
      setExpanded(!expanded);
      expandObservable.notifyObservers(expanded);
    }

    /**
     * Sets state and arrow only; no observer is told.
     */
    void setExpanded(boolean expanded) {
      this.expanded = expanded;
      button.setText(expanded ? "\u25BE" : "\u25B8");
    }

    public boolean isExpanded() {
      return expanded;
    }
  }

  protected final OptionsBox optionsBox = new OptionsBox();
  protected final UserPrivileges privileges;
  private final Observable<Void> groupPanelClickedObservable = Observable.createObservable();
  private final FlowPanel entries = new FlowPanel();
  private final String groupName;
  private final Integer numberOfServices;
  private GroupSummary groupSummary;

  protected ServiceListGroup(String groupName, Integer numberOfServices,
      UserPrivileges privileges) {
    this.groupName = groupName;
    this.numberOfServices = numberOfServices;
    this.privileges = privileges;

    // createGroupRow runs here, before any subclass field initialisers. groupName,
    // numberOfServices, privileges and this class's own fields such as optionsBox are already set
    // at this point.
    FocusPanel header = new FocusPanel(createGroupRow());
    header.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        groupPanelClickedObservable.notifyObservers(null);
      }
    });
    FlowPanel headerPanel = new FlowPanel();
    headerPanel.addStyleName(APPStyle.getCss().groupHeader());
    headerPanel.add(optionsBox);
    headerPanel.add(header);

    entries.addStyleName(APPStyle.getCss().groupEntries());
    // Hidden until the group is first expanded.
    entries.setVisible(false);
    optionsBox.expandObservable.registerObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean expanded) {
        entries.setVisible(expanded);
      }
    });

    FlowPanel panel = new FlowPanel();
    panel.add(headerPanel);
    panel.add(entries);
    initWidget(panel);
  }

  /** Builds the header row; runs inside the constructor of this class. */
  protected abstract Widget createGroupRow();

  public HandlerRegistration addGroupPanelClickedObserver(Observer<Void> observer) {
    return groupPanelClickedObservable.registerObserver(observer);
  }

  /** Told with true when the group opens and with false when it closes. */
  public HandlerRegistration addExpandObserver(Observer<Boolean> observer) {
    return optionsBox.expandObservable.registerObserver(observer);
  }

  /**
   * Unlike a click on the button, this does not notify expand observers.
   */
  public void setExpanded(boolean expanded) {
    optionsBox.setExpanded(expanded);
    entries.setVisible(expanded);
  }

  public boolean isExpanded() {
    return optionsBox.isExpanded();
  }

  public void setGroupSummary(GroupSummary groupSummary) {
    this.groupSummary = groupSummary;
  }

  public GroupSummary getGroupSummary() {
    return groupSummary;
  }

  public String getGroupName() {
    return groupName;
  }

  public Integer getNumberOfServices() {
    return numberOfServices;
  }

  public void clearEntries() {
    entries.clear();
  }

  public void addEntry(Widget entry) {
    entries.add(entry);
  }
}
