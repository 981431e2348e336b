/*
 * Builds an icon as HTML. A Builder collects an Icon and a Style, and build passes them to the
 * private constructor. toSafeHtml then joins the style's CSS class and the icon's name into the
 * class attribute and puts the escaped fallback character inside the element.
 */
package com.peldavik.ui.webconsole.client.utils.fontawesome;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * An icon as Font Awesome 5 markup, e.g. {@code <i class="fal fa-house"></i>}. Each icon also
 * carries a plain character, shown when the page has no Font Awesome font.
 */
public class FontAwesome5 {

  public enum Icon {
    ANALYTICS("analytics", "\u2261"),
    BELL("bell", "\u2691"),
    CODE_BRANCH("code-branch", "\u25C7"),
    FILE_ALT("file-alt", "\u2630"),
    FOLDER_OPEN("folder-open", "\u25A4"),
    HDD("hdd", "\u25A3"),
    HOUR_GLASS_START("hourglass-start", "\u25D4"),
    HOUSE("house", "\u2302"),
    INFO_CIRCLE("info-circle", "i"),
    LIFE_RING("life-ring", "\u25CE"),
    SERVER("server", "\u2637"),
    SLIDERS_V_SQUARE("sliders-v-square", "\u2637"),
    USER("user", "\u263A"),
    WRENCH("wrench", "\u2692");

    /**
     * Icon name without the "fa-" prefix; toSafeHtml adds the prefix.
     */
    private final String name;
    private final String fallback;

    Icon(String name, String fallback) {
      this.name = name;
      this.fallback = fallback;
    }
  }

  public enum Style {
    SOLID("fas"),
    REGULAR("far"),
    LIGHT("fal");

    private final String cssClass;

    Style(String cssClass) {
      this.cssClass = cssClass;
    }
  }

  public static class Builder {
    private Icon icon;
    /**
     * Solid unless style is called.
     */
    private Style style = Style.SOLID;

    public Builder icon(Icon icon) {
      this.icon = icon;
      return this;
    }

    public Builder style(Style style) {
      this.style = style;
      return this;
    }

    public FontAwesome5 build() {
      return new FontAwesome5(icon, style);
    }
  }

  private final Icon icon;
  private final Style style;

  private FontAwesome5(Icon icon, Style style) {
    this.icon = icon;
    this.style = style;
  }

  /**
   * The class attribute is appended unescaped and holds only the fixed strings of the enum
   * constants; only the fallback is escaped. For example, LIGHT with HOUSE gives <i class="fa-icon
   * fal fa-house"> followed by the fallback and </i>.
   */
  public SafeHtml toSafeHtml() {
    return new SafeHtmlBuilder()
        .appendHtmlConstant("<i class=\"fa-icon " + style.cssClass + " fa-" + icon.name + "\">")
        .appendEscaped(icon.fallback)
        .appendHtmlConstant("</i>")
        .toSafeHtml();
  }
}
