package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.TextArea;

/**
 * A text area that knows whether it has the keyboard focus. While it has, it needs the Enter key
 * for line breaks, so a dialog must not take Enter as "confirm".
 */
public class TextAreaWithFocus extends TextArea {
  private boolean focused;

  public TextAreaWithFocus() {
    addFocusHandler(new FocusHandler() {
      @Override
      public void onFocus(FocusEvent event) {
        focused = true;
      }
    });
    addBlurHandler(new BlurHandler() {
      @Override
      public void onBlur(BlurEvent event) {
        focused = false;
      }
    });
  }

  public boolean hasFocus() {
    return focused;
  }

  public boolean isKeyEventConsumer(int keyCode) {
    return focused && keyCode == KeyCodes.KEY_ENTER;
  }
}
