package com.peldavik.ui.webconsole.server.utils;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Helpers for the console's servlets.
 */
public class ServerUtils {
  private ServerUtils() {
  }

  /**
   * The original client of "X-Forwarded-For: client, proxy1, proxy2" is the first entry. Null
   * for a missing or empty header.
   */
  @Nullable
  public static String extractClientIpAddressFromXForwardedForHeader(@Nullable String header) {
    if (Strings.isNullOrEmpty(header)) {
      return null;
    }
    String first = header.split(",")[0].trim();
    return first.isEmpty() ? null : first;
  }

  /**
   * The "for" parameter of the first element of a Forwarded header (RFC 7239), e.g.
   * {@code for="[2001:db8::1]:4711";proto=https, for=10.0.0.1} gives "2001:db8::1". Quotes,
   * brackets and a port are removed. Null when the header has no "for".
   */
  @Nullable
  public static String extractClientIpAddressFromForwardedHeader(@Nullable String header) {
    if (Strings.isNullOrEmpty(header)) {
      return null;
    }
    String firstElement = header.split(",")[0];
    for (String pair : firstElement.split(";")) {
      String[] keyValue = pair.trim().split("=", 2);
      if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase("for")) {
        String value = keyValue[1].trim().replace("\"", "");
        if (value.startsWith("[")) {
          int end = value.indexOf(']');
          return end > 0 ? value.substring(1, end) : value.substring(1);
        }
        int colon = value.indexOf(':');
        if (colon >= 0 && colon == value.lastIndexOf(':')) {
          value = value.substring(0, colon);
        }
        return value.isEmpty() ? null : value;
      }
    }
    return null;
  }
}
