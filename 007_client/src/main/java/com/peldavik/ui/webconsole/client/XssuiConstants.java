package com.peldavik.ui.webconsole.client;

import com.google.gwt.i18n.client.NumberFormat;

/**
 * Constants shared by the console's screens.
 */
public class XssuiConstants {
  /** Whole numbers with grouping separators, e.g. 12345 gives "12,345". */
  public static final NumberFormat DECIMAL_SEPARATOR_NUMBER_FORMAT =
      NumberFormat.getDecimalFormat();

  private XssuiConstants() {
  }
}
