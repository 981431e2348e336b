/*
 * Supplies the inline CSS that HtmlWriter.writeHead places in every status page head. It styles
 * the heading and defines tables by class name: mainTable and altColTable rows alternate grey and
 * white, while niceTable only aligns its cells. It also sets a monospace pre font and styles the
 * inverted links of landing menu items. Pages must use these exact class names, such as mainTable
 * in CopyworkerPage, for the styles to apply.
 */
package com.peldavik.statuspage;

public class StatusStyles {
  public static String styleSheet() {
    return "<style>"
        + "body { font-family: Helvetica, Arial, sans-serif; }"
        + "h1 { font-family: Calibri, Arial, sans-serif; font-size:36px; color: #194b7d; }"
        + "table.mainTable { border: 0px; font-size: 14px; border-bottom: 1px solid #DDDDDD}"
        + "tr.mainTable { vertical-align: top }"
        + "tr.mainTable:nth-child(odd) { background-color: #DDDDDD }"
        + "tr.mainTable:nth-child(even) { background-color: white }"
        + ".mainTable td { text-align: left; padding: 5px;}"
        + "table.altColTable { border: 0px; font-size: 14px; border-bottom: 1px solid #DDDDDD}"
        + "tr.altColTable { vertical-align: top }"
        + "tr.altColTable:nth-child(odd) { background-color: #DDDDDD }"
        + "tr.altColTable:nth-child(even) { background-color: white }"
        + ".altColTable td { text-align: left; padding: 5px;}"
        + "tr.niceTable { vertical-align: top }"
        + ".niceTable td { text-align: left; padding: 5px;}"
        + "table { border: 0px; font-size: 14px;}"
        + "pre { font-family: Courir, monospace }"
        + ".landing_menu_item { background-color:#194b7d; padding: 10px; white-space: nowrap; }"
        + ".inverted:link "
          + "{ font-size: 16px; font-weight: bold; background-color:#194b7d; color:#ebebeb; text-decoration:none} "
        + ".inverted:visited "
          + "{ font-size: 16px; font-weight: bold; background-color:#194b7d; color:#ebebeb; text-decoration:none} "
        + ".inverted:active "
          + "{ font-size: 16px; font-weight: bold; background-color:#194b7d; color:#ebebeb; text-decoration:none} "
        + ".inverted:hover "
          + "{ font-size: 16px; font-weight: bold; background-color:#194b7d; color:#ebebeb; text-decoration:none} "
        + "</style>";
  }

  /**
   * The private constructor prevents instances; the class only holds the static styleSheet method.
   */
  private StatusStyles() { }
}
