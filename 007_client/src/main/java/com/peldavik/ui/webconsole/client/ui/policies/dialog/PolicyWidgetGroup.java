/*
 * Shows a titled DetailsTable whose content panel stacks two inner panels: policy widgets above
 * and any other widgets below. Removing the last policy widget either keeps the group and its
 * other widgets, when showGroupAlways is set, or clears the whole content panel so that both inner
 * panels leave the table.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;

/**
 * A titled widget grouping policy widgets and other widgets together.
 */
public class PolicyWidgetGroup extends Composite {
  private static final Resources RES = GWT.create(Resources.class);
  protected static final Resources.Css CSS = RES.css();
  static {
    // Injecting when the class loads makes the CSS class names available before any group is
    // built.
    CSS.ensureInjected();
  }

  private FlowPanel policiesContainer;
  private FlowPanel container;
  private boolean showGroupAlways;
  private FlowPanel anyWidgetContainer;

  /**
   * @param showGroupAlways true if group should stay visible even if no policy
   *        widget is contained, keeping the other widgets of the group.
   */
  public PolicyWidgetGroup(String title, boolean showGroupAlways) {
    this.showGroupAlways = showGroupAlways;
    FlowPanel mainPanel = new FlowPanel();

    DetailsTable table = new DetailsTable.Builder().title(title).build();
    // The bottom margin separates this group from the next row of the surrounding config layout.
    table.getElement().getStyle().setMarginBottom(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    mainPanel.add(table);

    container = new FlowPanel();
    // The table shows only this container; the insertion order below keeps policy widgets above
    // the other widgets.
    table.setWidget(container);

    policiesContainer = new FlowPanel();
    container.add(policiesContainer);

    anyWidgetContainer = new FlowPanel();
    container.add(anyWidgetContainer);

    initWidget(mainPanel);
  }

  public void addPolicyWidget(PolicyWidget policyWidget) {
    policiesContainer.add(policyWidget);
  }

  /**
   * @param widget any widget being added to the group.
   */
  public void addWidget(Widget widget) {
    anyWidgetContainer.add(widget);
  }

  public void removePolicyWidget(PolicyWidget policyWidget) {
    policiesContainer.remove(policyWidget);
    // The emptiness check runs after each removal, so only removing the last policy widget
    // triggers the group-level reaction.
    if (!hasPolicyWidget()) {
      if (showGroupAlways) {
        // In this branch only the already empty policy panel is cleared, which keeps the other
        // widgets visible.
        clearPolicyWidgets();
      } else {
        // Detaches both inner panels from the table's content, which removes the other widgets
        // from view as well.
        container.clear();
      }
    }
  }

  public void clearPolicyWidgets() {
    if (policiesContainer == null) {
      return;
    }
    policiesContainer.clear();
  }

  public boolean hasPolicyWidget() {
    // Returns false when the panel is missing or holds no children.
    return (policiesContainer == null) ? false :
        policiesContainer.getWidgetCount() > 0;
  }

  public interface Resources extends ClientBundle {
    @Source("../css/PolicyWidgetGroup.css")
    Css css();

    public interface Css extends CssResource {
      String titleLabel();
    }
  }
}
