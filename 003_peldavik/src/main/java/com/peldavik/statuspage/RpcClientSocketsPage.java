/*
 * Lists the connections of one or more RPC clients as a protected status page. The constructor
 * takes the first clients and addSocket appends more later. render emits one table per client from
 * its describeConnections map, in the order the clients were added.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.peldavik.foundation.pbrpc.client.RpcClient;

public class RpcClientSocketsPage extends StatusModule {

  /**
   * Holds RpcClient objects in the order they were passed or added; render casts it back to
   * List<RpcClient>.
   */
  private final List sockets;

  public RpcClientSocketsPage(RpcClient... sockets) {
    // Copies the varargs array into a growable list so addSocket can append to it; with no
    // arguments the list starts empty and render shows only the header and footer.
    this.sockets = Lists.newArrayList(sockets);
  }

  public void addSocket(RpcClient socket) {
    sockets.add(socket);
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, "RPC Client Sockets");
        for (RpcClient socket:(List<RpcClient>)sockets)
            page.append(HtmlTables.niceMapTable(socket.describeConnections(), true));
        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }

  @Override
  public String getTitle() {
    return "RPC Client Sockets";
  }

  @Override
  public String getPath() {
    return "/rpc_client_sockets";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
