/*
 * A clickable icon that swaps to a hover icon under the mouse and, on click, opens a popup menu
 * next to itself. Each click asks the subclass for a fresh entry list, so texts and enabled states
 * reflect the moment of opening. Choosing an enabled entry hides the popup and fires a
 * ValueChangeEvent that carries the entry's key to handlers added with addValueChangeHandler.
 * Separators and disabled entries fire nothing.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.List;

/**
 * An icon that opens a drop-down menu. The entries are generated each time the menu opens, so
 * they follow the current state; choosing an enabled entry fires a value change with its key.
 */
public abstract class SidebarMenu extends Composite implements HasValueChangeHandlers<MenuKey> {
  private final FlowPanel iconPanel = new FlowPanel();
  private final Widget icon;
  private final Widget hoverIcon;
  /**
   * The most recently opened popup; null until the first click, then replaced on every click.
   */
  private PopupPanel popup;

  public SidebarMenu(Widget icon, Widget hoverIcon) {
    this.icon = icon;
    this.hoverIcon = hoverIcon;
    // Only one of the two icons is visible at a time; setHovered swaps them.
    hoverIcon.setVisible(false);
    iconPanel.add(icon);
    iconPanel.add(hoverIcon);
    // The icons are wrapped in a FocusPanel because it supplies the mouse and click handlers that
    // a plain FlowPanel lacks.
    FocusPanel focusPanel = new FocusPanel(iconPanel);
    focusPanel.addStyleName(APPStyle.getCss().sidebarMenuIcon());
    focusPanel.addMouseOverHandler(new MouseOverHandler() {
      @Override
      public void onMouseOver(MouseOverEvent event) {
        setHovered(true);
      }
    });
    focusPanel.addMouseOutHandler(new MouseOutHandler() {
      @Override
      public void onMouseOut(MouseOutEvent event) {
        setHovered(false);
      }
    });
    focusPanel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        showMenu();
      }
    });
    initWidget(focusPanel);
  }

  protected abstract List<MenuEntry> generateMenuEntries();

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<MenuKey> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /** An open menu closes with the widget, e.g. when the screen changes. */
  @Override
  protected void onUnload() {
    if (popup != null) {
      popup.hide();
    }
  }

  private void setHovered(boolean hovered) {
    icon.setVisible(!hovered);
    hoverIcon.setVisible(hovered);
  }

  private void showMenu() {
    // Auto-hide is on, so a click outside the popup closes it.
    popup = new PopupPanel(true);
    popup.addStyleName(APPStyle.getCss().dropDownMenu());
    FlowPanel entries = new FlowPanel();
    for (final MenuEntry entry : generateMenuEntries()) {
      if (entry.isSeparator()) {
        Label separator = new Label();
        separator.addStyleName(APPStyle.getCss().dropDownMenuSeparator());
        entries.add(separator);
        // A separator gets no text and no click handler.
        continue;
      }
      Label item = new Label(entry.getText());
      item.addStyleName(APPStyle.getCss().dropDownMenuEntry());
      if (entry.isEnabled()) {
        item.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // The popup closes before the event fires, so a handler that opens a dialog starts
            // with the menu already gone.
            popup.hide();
            ValueChangeEvent.fire(SidebarMenu.this, entry.getKey());
          }
        });
      } else {
        // Disabled entries stay visible but get no click handler; only their style marks them.
        item.addStyleName(APPStyle.getCss().dropDownMenuEntryDisabled());
      }
      entries.add(item);
    }
    popup.setWidget(entries);
    // Positions the popup against this icon widget.
    popup.showRelativeTo(this);
  }
}
