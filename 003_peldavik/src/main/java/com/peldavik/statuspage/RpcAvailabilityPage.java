/*
 * Renders the RPC client registry's clients as an HTML table through HtmlTables.multimapTable,
 * between the shared header and footer, on a protected page under /avail.
 */
package com.peldavik.statuspage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.foundation.pbrpc.client.ClientRegistry;

public class RpcAvailabilityPage extends StatusModule {

  /**
   * Kept for the life of the page and queried again on every render.
   */
  private final ClientRegistry client;

  public RpcAvailabilityPage(ClientRegistry client) {
    this.client = client;
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, getTitle());
        page.append(HtmlTables.multimapTable(client.getClients(), true));
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  @Override
  public String getTitle() {
    return "RPC Service Availability";
  }

  @Override
  public String getPath() {
    return "/avail";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
