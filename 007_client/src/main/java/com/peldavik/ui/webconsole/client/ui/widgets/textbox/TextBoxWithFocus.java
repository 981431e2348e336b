/*
 * Tracks the keyboard focus of a text box: the focus handler sets a flag, the blur handler clears
 * it, and hasFocus reads that flag.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box that knows whether it has the keyboard focus.
 */
public class TextBoxWithFocus extends TextBox {
  /**
   * False until the first focus event; only the two handlers below change it.
   */
  private boolean focused;

  public TextBoxWithFocus() {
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
}
