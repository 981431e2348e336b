package com.peldavik.ui.webconsole.client.utils.filter;

/**
 * The two forms a filter is written in: as typed in a filter box ("NAME:a,b text") and in the
 * URL fragment ("NAME:a,b&text").
 */
public class FilterConstants {
  public enum Format {
    FILTERBOX_TEXT(" ", ","),
    URI_FRAGMENT("&", ",");

    private final String parameterSeparator;
    private final String valuesSeparator;

    Format(String parameterSeparator, String valuesSeparator) {
      this.parameterSeparator = parameterSeparator;
      this.valuesSeparator = valuesSeparator;
    }

    /** A single character. */
    public String getParameterSeparator() {
      return parameterSeparator;
    }

    public String getValuesSeparator() {
      return valuesSeparator;
    }

    public String getRegexForValuesSeparatorSurroundedByWhitespaces() {
      return "\\s*" + valuesSeparator + "\\s*";
    }
  }

  private FilterConstants() {
  }
}
