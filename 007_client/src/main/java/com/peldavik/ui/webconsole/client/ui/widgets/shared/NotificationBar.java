/*
 * Shows one message at a time in a label that hides itself after six seconds, with an extra style
 * for errors. Each shown message is also recorded, prefixed by its time, in a list capped at 50
 * entries with the newest at index 0. getMessages hands out that list itself.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A bar at the top of the console that shows each message for a few seconds. The latest
 * messages are kept, newest first, for the messages dialog.
 */
public class NotificationBar extends Composite {
  private static final int SHOW_MS = 6000;
  private static final int MAX_MESSAGES = 50;
  private static final DateTimeFormat TIME =
      DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_MEDIUM);

  private final Label label = new Label();
  private final List<String> messages = new ArrayList<>();
  private final Timer hideTimer = new Timer() {
    @Override
    public void run() {
      label.setVisible(false);
    }
  };

  public NotificationBar() {
    label.addStyleName(APPStyle.getCss().notificationBar());
    label.setVisible(false);
    initWidget(label);
  }

  public void showInfo(String message) {
    show(message, false);
  }

  public void showError(String message) {
    show(message, true);
  }

  public List<String> getMessages() {
    return messages;
  }

  private void show(String message, boolean error) {
    // The stored entry carries the time plus two spaces, while the bar itself shows the plain
    // message.
    messages.add(0, TIME.format(new Date()) + "  " + message);
    if (messages.size() > MAX_MESSAGES) {
      // Adding at index 0 puts the oldest entry last, so dropping the last entry keeps the 50
      // newest; the 51st message removes the first one recorded.
      messages.remove(messages.size() - 1);
    }
    label.setText(message);
    // The error style is removed for info messages, so an earlier error look does not carry over.
    label.setStyleName(APPStyle.getCss().notificationBarError(), error);
    label.setVisible(true);
    // Scheduling again replaces a pending run, so each new message gets its full six seconds.
    hideTimer.schedule(SHOW_MS);
  }
}
