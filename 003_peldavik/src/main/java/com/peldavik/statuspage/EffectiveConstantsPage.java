/*
 * Lists every global constant at "/global_constants" in a four-column table: key, value, type, and
 * whether the default was overwritten. The header row is written here; GlobalConstants supplies
 * the body rows as ready-made HTML.
 */
package com.peldavik.statuspage;

import com.peldavik.constants.GlobalConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The global constants page
 */
public class EffectiveConstantsPage extends StatusModule {

  @Override
  public void render(String target, final HttpServletRequest request, final HttpServletResponse response) {
    StringBuilder sb = new StringBuilder();
    HtmlWriter.writeHeader(sb, getTitle());
    sb.append("<table class=\"mainTable\">");
    sb.append("<tr class=\"mainTable\">");
    sb.append("<th style='padding:12px;'>Key</th>");
    sb.append("<th style='padding:12px;'>Value</th>");
    sb.append("<th style='padding:12px;'>Type</th>");
    sb.append("<th style='padding:12px;'>Default overwritten</th>");
    sb.append("</tr>");
    // The body rows are inserted between the header row and the closing table tag, with no further
    // wrapping.
    sb.append(GlobalConstants.getInstance().toHtmlTableForAllConstants());
    sb.append("</table>");
    HtmlWriter.writeFooter(sb);
    HtmlWriter.writeHtml(response, sb.toString());
  }

  @Override
  public String getTitle() {
    return "Effective Global Constants";
  }

  @Override
  public String getPath() {
    return "/global_constants";
  }

  @Override
  public boolean isPublic() {
    // Marked public, like the overrides page, while the devices, Flease and health manager pages
    // here return false.
    return true;
  }

}
