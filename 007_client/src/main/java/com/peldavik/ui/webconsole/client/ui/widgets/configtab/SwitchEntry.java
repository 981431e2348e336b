/*
 * An on/off switch drawn as a styled label, with its text beside it. The state lives in
 * SwitchWidget: a user click flips it and notifies the observers registered through
 * addValueChangeHandler. SwitchEntry's setters change the state from code and, by default, tell no
 * one. Disabling only blocks clicks; code can still set the value.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * An on/off switch with a label to its right.
 */
public class SwitchEntry extends Composite {

  /**
   * The switch itself. A click toggles it (while enabled) and tells the value-change observers.
   */
  public static class SwitchWidget extends Label {
    private final Observable<Boolean> valueChangeObservable = Observable.createObservable();
    /**
     * Starts off, without the on style, until something sets it.
     */
    private boolean on;
    private boolean enabled = true;

    SwitchWidget() {
      addStyleName(APPStyle.getCss().switchWidget());
      addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // A disabled switch ignores clicks entirely: the state does not change and no observer
          // is told.
          if (enabled) {
            setOn(!on, true);
          }
        }
      });
    }

    public HandlerRegistration addValueChangeHandler(Observer<Boolean> observer) {
      return valueChangeObservable.registerObserver(observer);
    }

    public boolean isOn() {
      return on;
    }

    void setOn(boolean on, boolean fireEvents) {
      // The value and the on style change together, so the look always matches isOn. The method
      // does not compare with the old value: with fireEvents true, observers are told even when on
      // already had that value.
      this.on = on;
      setStyleName(APPStyle.getCss().switchWidgetOn(), on);
      if (fireEvents) {
        valueChangeObservable.notifyObservers(on);
      }
    }

    void setEnabled(boolean enabled) {
      this.enabled = enabled;
      // The disabled style is present exactly when enabled is false.
      setStyleName(APPStyle.getCss().switchWidgetDisabled(), !enabled);
    }
  }

  private final SwitchWidget switchWidget = new SwitchWidget();
  private final Label label;

  public SwitchEntry(String text) {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().switchEntry());
    label = new Label(text);
    label.addStyleName(APPStyle.getCss().label14_16_R());
    panel.add(switchWidget);
    panel.add(label);
    initWidget(panel);
  }

  public SwitchWidget getSwitchWidget() {
    return switchWidget;
  }

  public Label getLabel() {
    return label;
  }

  /** Sets the switch without telling the observers. */
  public void setSwitchOn(boolean on) {
    setSwitchOn(on, false);
  }

  public void setSwitchOn(boolean on, boolean fireEvents) {
    switchWidget.setOn(on, fireEvents);
  }

  /**
   * Reads the switch state; gives the same result as getSwitchWidget().isOn().
   */
  public boolean getValue() {
    return switchWidget.isOn();
  }

  public void setEnabled(boolean enabled) {
    switchWidget.setEnabled(enabled);
  }
}
