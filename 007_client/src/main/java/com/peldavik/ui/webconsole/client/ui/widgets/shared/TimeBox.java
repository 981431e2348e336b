package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A text box for a duration, kept in seconds. It reads a number with an optional unit
 * (s, m, h, d, w), e.g. "12h" or "2d"; a bare number counts in the smallest unit shown. The
 * flags say which units it uses to show a value.
 */
public class TimeBox extends Composite {
  private static final String[] UNITS = {"s", "m", "h", "d", "w"};
  private static final long[] UNIT_SECONDS = {1, 60, 3600, 86400, 7 * 86400};

  private final boolean[] shownUnits;
  private final TextBox textBox = new TextBox();

  public TimeBox(boolean seconds, boolean minutes, boolean hours, boolean days, boolean weeks) {
    shownUnits = new boolean[] {seconds, minutes, hours, days, weeks};
    textBox.addStyleName(APPStyle.getCss().inputField());
    initWidget(textBox);
  }

  public Element getValueBoxElement() {
    return textBox.getElement();
  }

  /** Shows the duration in the largest shown unit that divides it; null empties the box. */
  public void setValue(Long seconds) {
    if (seconds == null) {
      textBox.setText("");
      return;
    }
    for (int i = UNITS.length - 1; i >= 0; i--) {
      if (shownUnits[i] && seconds % UNIT_SECONDS[i] == 0) {
        textBox.setText(seconds / UNIT_SECONDS[i] + UNITS[i]);
        return;
      }
    }
    textBox.setText(seconds + "s");
  }

  /** The duration in seconds; null when the box is empty or holds no valid duration. */
  public Long getLongValue() {
    String text = textBox.getText().trim().toLowerCase();
    if (text.isEmpty()) {
      return null;
    }
    long unitSeconds = 1;
    for (int i = 0; i < UNITS.length; i++) {
      if (shownUnits[i]) {
        unitSeconds = UNIT_SECONDS[i];
        break;
      }
    }
    for (int i = 0; i < UNITS.length; i++) {
      if (text.endsWith(UNITS[i])) {
        unitSeconds = UNIT_SECONDS[i];
        text = text.substring(0, text.length() - 1).trim();
        break;
      }
    }
    if (!text.matches("[0-9]+")) {
      return null;
    }
    return Long.parseLong(text) * unitSeconds;
  }

  public void setEnabled(boolean enabled) {
    textBox.setEnabled(enabled);
  }
}
