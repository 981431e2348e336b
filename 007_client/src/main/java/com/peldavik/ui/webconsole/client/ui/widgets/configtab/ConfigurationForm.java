/*
 * Frame for a settings form. Subclasses put their widgets into the entries area with
 * addConfigContainerEntry and supply the four abstract checks and actions. Save first asks
 * hasChanges, then isValid, and only then clears any message and calls saveConfiguration. Discard
 * always clears the message and calls discardChanges. Errors appear in one label between the
 * entries and the buttons; showMessage sets it and clear removes it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;

/**
 * A settings form: entries above a Save and a Discard button. Save stores the settings when they
 * changed and are valid; Discard throws the edits away.
 */
public abstract class ConfigurationForm extends Composite {
  private final FlowPanel entries = new FlowPanel();
  private final FlowPanel buttons = new FlowPanel();
  private final Label message = new Label();

  protected ConfigurationForm() {
    FlowPanel panel = new FlowPanel();
    panel.add(entries);
    message.addStyleName(APPStyle.getCss().errorLabel());
    // The label stays hidden until showMessage, so an unused message takes no space.
    message.setVisible(false);
    panel.add(message);

    Button save = new Button(SharedMessages.MESSAGES.save());
    save.addStyleName(APPStyle.getCss().primaryButton());
    save.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // With nothing changed, Save does nothing at all, so no validation message appears even if
        // the current input would be invalid.
        if (!hasChanges()) {
          return;
        }
        if (isValid()) {
          // The old message is removed before saving, so a stale error does not stay beside
          // settings that were just stored.
          clear();
          saveConfiguration();
        } else {
          showMessage(SharedMessages.MESSAGES.invalidInput());
        }
      }
    });
    Button discard = new Button(SharedMessages.MESSAGES.discard());
    discard.addStyleName(APPStyle.getCss().secondaryButton());
    discard.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Discard does not check hasChanges; it always clears the message and hands over to
        // discardChanges.
        clear();
        discardChanges();
      }
    });
    buttons.addStyleName(APPStyle.getCss().buttonBar());
    buttons.add(save);
    buttons.add(discard);
    panel.add(buttons);
    initWidget(panel);
  }

  /**
   * Entries stack in call order inside the entries panel, which sits above the message and the
   * buttons.
   */
  protected void addConfigContainerEntry(Widget widget) {
    entries.add(widget);
  }

  /** Hides the Save and Discard buttons, e.g. for read-only users. */
  protected void setButtonsVisible(boolean visible) {
    buttons.setVisible(visible);
  }

  /** Removes the message shown under the entries. */
  public void clear() {
    message.setText("");
    message.setVisible(false);
  }

  protected void showMessage(String text) {
    message.setText(text);
    message.setVisible(true);
  }

  public abstract boolean hasChanges();

  protected abstract boolean isValid();

  protected abstract void saveConfiguration();

  protected abstract void discardChanges();
}
