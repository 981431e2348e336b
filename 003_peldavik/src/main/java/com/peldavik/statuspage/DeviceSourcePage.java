/*
 * Shows a DeviceSource's text at "/devicesource". As a ComponentStatus it passes refresh calls on
 * to that source and reports an empty summary.
 */
package com.peldavik.statuspage;

import com.peldavik.instrumentation.status.DeviceSource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceSourcePage extends StatusModule implements ComponentStatus {

  private final DeviceSource source;

  public DeviceSourcePage(DeviceSource source) {
    this.source = source;
  }

  @Override
  public void render(String target, final HttpServletRequest request,
      final HttpServletResponse response) {
    StringBuilder out = new StringBuilder();
    HtmlWriter.writeHeader(out, getTitle());

    // The source's toString output goes between the header and the footer as it is, so any markup
    // in it is rendered.
    out.append(source.toString());

    HtmlWriter.writeFooter(out);

    HtmlWriter.writeHtml(response, out.toString());
  }

  @Override
  public String getTitle() {
    return "Device Source";
  }

  @Override
  public String getPath() {
    return "/devicesource";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

  @Override
  public void refresh() {
    // Only refresh reaches the source; render reads its current text and never triggers a refresh
    // itself.
    source.refresh();
  }

  @Override
  public String summary() {
    return "";
  }

}
