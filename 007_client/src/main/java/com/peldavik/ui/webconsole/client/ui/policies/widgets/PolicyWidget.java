/*
 * Shows one named policy with its settings in a text area, read-only unless editable. getText
 * wraps the settings into a "name { settings }" block for the owner to join with others, and
 * validate counts braces in the settings. When editable, a remove link notifies observers with
 * this widget; the widget does not detach itself, so the owner must remove it.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;

/**
 * Edits one policy of a rule, e.g. "file_redundancy", with its settings in protobuf text format
 * ("redundancy: EC").
 */
public class PolicyWidget extends Composite {
  private final Observable<PolicyWidget> removeObservable = Observable.createObservable();
  private final String policyName;
  private final TextAreaWithFocus settings = new TextAreaWithFocus();

  public PolicyWidget(String policyName, String settingsText, boolean editable) {
    this.policyName = policyName;
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().policyWidget());
    FlowPanel header = new FlowPanel();
    Label name = new Label(policyName);
    name.addStyleName(APPStyle.getCss().label14_17_M());
    header.add(name);
    if (editable) {
      Anchor remove = new Anchor(SharedMessages.MESSAGES.remove());
      remove.addStyleName(APPStyle.getCss().link());
      remove.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          removeObservable.notifyObservers(PolicyWidget.this);
        }
      });
      header.add(remove);
    }
    panel.add(header);
    settings.addStyleName(APPStyle.getCss().inputField());
    settings.setVisibleLines(3);
    // Null becomes an empty text; surrounding whitespace is trimmed.
    settings.setText(settingsText == null ? "" : settingsText.trim());
    settings.setReadOnly(!editable);
    panel.add(settings);
    initWidget(panel);
  }

  public HandlerRegistration addRemoveObserver(Observer<PolicyWidget> observer) {
    return removeObservable.registerObserver(observer);
  }

  public String getPolicyName() {
    return policyName;
  }

  /** The policy as "name { settings }". */
  public String getText() {
    // E.g. settings "redundancy: EC" under file_redundancy give "file_redundancy { redundancy: EC
    // }".
    return policyName + " { " + settings.getText().trim() + " }";
  }

  /** The settings must not contain unbalanced braces. */
  public ValidationResult validate() {
    int depth = 0;
    for (char c : settings.getText().toCharArray()) {
      // Depth rises on each opening brace and falls on each closing one.
      depth += c == '{' ? 1 : c == '}' ? -1 : 0;
      if (depth < 0) {
        // Stopping at the first negative depth keeps "} {" invalid; counting on would end at zero
        // and accept it.
        break;
      }
    }
    return depth == 0 ? ValidationResult.valid()
        : ValidationResult.invalid("Unbalanced braces in policy " + policyName);
  }

  public boolean isKeyEventConsumer(int keyCode) {
    // Delegates to the settings area, which decides which keys it takes.
    return settings.isKeyEventConsumer(keyCode);
  }
}
