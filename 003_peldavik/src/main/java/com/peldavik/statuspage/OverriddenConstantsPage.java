package com.peldavik.statuspage;

import com.peldavik.constants.GlobalConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * the global constants overrides manifest page
 */
public class OverriddenConstantsPage extends StatusModule {

  @Override
  public void render(String target, final HttpServletRequest request, final HttpServletResponse response) {
    String consts = GlobalConstants.getInstance().toHtmlTableForConstantOverrides();
    // With no overrides the response is 204 and nothing is written: no header, table or footer.
    if (consts.isEmpty()) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    } else {
      StringBuilder sb = new StringBuilder();
      HtmlWriter.writeHeader(sb, getTitle());
      sb.append("<table class=\"mainTable\">");
      // Three columns, without the "Default overwritten" column of the effective constants page.
      sb.append("<tr class=\"mainTable\">");
      sb.append("<th style='padding:12px;'>Key</th>");
      sb.append("<th style='padding:12px;'>Value</th>");
      sb.append("<th style='padding:12px;'>Type</th>");
      sb.append("</tr>");
      sb.append(consts);
      sb.append("</table>");
      HtmlWriter.writeFooter(sb);
      HtmlWriter.writeHtml(response, sb.toString());
    }
  }

  @Override
  public String getTitle() {
    return "Ovewritten Global Constants";
  }

  @Override
  public String getPath() {
    return "/global_overrides";
  }

  @Override
  public boolean isPublic() {
    // Reports itself as public, like the effective constants page.
    return true;
  }

}
