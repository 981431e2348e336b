package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Icons as HTML snippets.
 */
public class SharedIcons {
  /** A rotating ring, styled by the console's stylesheet. */
  public static final SafeHtml SPINNER =
      SafeHtmlUtils.fromSafeConstant("<span class=\"spinner\"></span>");

  private SharedIcons() {
  }
}
