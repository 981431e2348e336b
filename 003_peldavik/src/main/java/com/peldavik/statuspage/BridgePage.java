/*
 * Serves the bridge's own status pages inside this status server. It strips the "/bridge" prefix,
 * asks Bridge for the page at the remaining path, and rewrites the page's root-relative links so
 * they lead back under the prefix.
 */
package com.peldavik.statuspage;

import com.peldavik.bridge.Bridge;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BridgePage extends StatusModule {

  private static final String BRIDGE_PREFIX = "/bridge";


  public BridgePage() {
    // Bridge.setupStatusServer runs once for each page instance, before any render can ask Bridge
    // for a page.
    Bridge.setupStatusServer();
  }

  @Override
  public void render(String target, final HttpServletRequest request,
      final HttpServletResponse response) {

    String uri = request.getRequestURI().toString();
    assert uri.startsWith(BRIDGE_PREFIX);
    // "/bridge" becomes "/", and "/bridge/x" becomes "/x".
    uri = uri.equals(BRIDGE_PREFIX) ? "/" : uri.substring(BRIDGE_PREFIX.length(), uri.length());

    String html = Bridge.getStatusPage(uri);
    // For example href="/foo" becomes href="/bridge/foo"; only double-quoted links that start with
    // a slash are changed.
    html = html.replaceAll("href=\"/", "href=\"" + BRIDGE_PREFIX + "/");
    HtmlWriter.writeHtml(response, html);  }

  @Override
  public String getTitle() {
    return "Bridge";
  }

  @Override
  public String getPath() {
    return BRIDGE_PREFIX;
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
