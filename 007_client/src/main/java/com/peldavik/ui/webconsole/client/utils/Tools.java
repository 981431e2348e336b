package com.peldavik.ui.webconsole.client.utils;

import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.DateTimeFormat;

/**
 * Small formatting and DOM helpers used across the console.
 */
public class Tools {
  /** Shown where a value is missing. */
  public static final String PLACEHOLDER = "\u2014";

  private static final DateTimeFormat DATE_MEDIUM =
      DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM);

  private Tools() {
  }

  /** True if the value is the name of a constant of the enum. */
  public static <E extends Enum<E>> boolean isInEnum(String value, Class<E> enumClass) {
    for (E constant : enumClass.getEnumConstants()) {
      if (constant.name().equals(value)) {
        return true;
      }
    }
    return false;
  }

  /** Left edge of the element in page coordinates, in px. */
  public static int getLeft(Element element) {
    return element.getAbsoluteLeft();
  }

  public static String getNonEmptyStringOrPlaceholder(String value) {
    return value == null || value.trim().isEmpty() ? PLACEHOLDER : value;
  }

  public static String handleEmptyString(String value) {
    return getNonEmptyStringOrPlaceholder(value);
  }

  /** "RUNNING_TASK" gives "RUNNING TASK". */
  public static String replaceUnderscoresBySpace(String value) {
    return value == null ? "" : value.replace('_', ' ');
  }

  /** A timestamp in ms as medium date and time; 0 or less gives the placeholder. */
  public static String formatToDateMedium(long timestampMs) {
    return timestampMs <= 0 ? PLACEHOLDER : DATE_MEDIUM.format(new java.util.Date(timestampMs));
  }

  /** E.g. 3723000 gives "1h 2m 3s"; below a second "0s". */
  public static String formatMilliseconds(long ms) {
    long s = ms / 1000;
    long days = s / 86400;
    long hours = s % 86400 / 3600;
    long minutes = s % 3600 / 60;
    long seconds = s % 60;
    StringBuilder result = new StringBuilder();
    if (days > 0) {
      result.append(days).append("d ");
    }
    if (days > 0 || hours > 0) {
      result.append(hours).append("h ");
    }
    if (days > 0 || hours > 0 || minutes > 0) {
      result.append(minutes).append("m ");
    }
    return result.append(seconds).append("s").toString();
  }

  /**
   * Seconds in the largest unit that divides them, e.g. 86400 gives "1 day" ("1d" abbreviated)
   * and 90 gives "90 seconds" ("90s").
   */
  public static String formatSeconds(long seconds, boolean abbreviated) {
    long[] units = {7 * 86400, 86400, 3600, 60, 1};
    String[] names = {"week", "day", "hour", "minute", "second"};
    for (int i = 0; i < units.length; i++) {
      if (seconds != 0 && seconds % units[i] == 0 || i == units.length - 1) {
        long count = seconds / units[i];
        return abbreviated ? count + names[i].substring(0, 1)
            : count + " " + names[i] + (count == 1 ? "" : "s");
      }
    }
    return String.valueOf(seconds);
  }

  /** How long ago the timestamp was, e.g. "5 minutes ago"; 0 or less gives the placeholder. */
  public static String evaluateTimestampForTimeGone(long timestampMs) {
    if (timestampMs <= 0) {
      return PLACEHOLDER;
    }
    long seconds = Math.max(0, (System.currentTimeMillis() - timestampMs) / 1000);
    if (seconds < 60) {
      return "just now";
    }
    long[] units = {86400, 3600, 60};
    String[] names = {"day", "hour", "minute"};
    for (int i = 0; i < units.length; i++) {
      if (seconds >= units[i]) {
        long count = seconds / units[i];
        return count + " " + names[i] + (count == 1 ? "" : "s") + " ago";
      }
    }
    return "just now";
  }

  /** Opens a new browser tab that shows the text. */
  public static native void openContentInNewTab(String content) /*-{
    var win = $wnd.open("", "_blank");
    if (win) {
      win.document.body.innerText = content;
    }
  }-*/;
}
