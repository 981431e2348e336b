/*
 * Builds an HTML table with one row per host network interface from java.net.NetworkInterface,
 * preceded by the event loop's text when one was given. Every string taken from the host or the
 * event loop passes through escape before it is appended. The interface list is read afresh on
 * each render.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The network interfaces of the host (state, MTU, hardware and IP addresses) and, when given, the
 * state of the service's network event loop.
 */
public class NetworkPage extends StatusModule {

  private final Object eventLoop;

  /**
   * Without an event loop, the page omits the event loop line.
   */
  public NetworkPage() {
    this(null);
  }

  /** eventLoop: the RPC endpoint's event loop, shown by its toString(); may be null. */
  public NetworkPage(Object eventLoop) {
    this.eventLoop = eventLoop;
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    if (eventLoop != null) {
      page.append("<b>Event loop:</b> ").append(escape(eventLoop.toString())).append("<br>\n");
    }
    page.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Interface</th>"
        + "<th>State</th><th>MTU</th><th>Hardware address</th><th>Addresses</th></tr>\n");
    // getNetworkInterfaces and the per-interface queries can throw SocketException. The catch ends
    // the loop, so rows already appended stay, and one row spanning all five columns shows the
    // error.
    try {
      for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        List<String> addresses = new ArrayList<>();
        for (InterfaceAddress address : nic.getInterfaceAddresses()) {
          // Each address is written as host address, slash and prefix length; all addresses of one
          // interface share a cell, separated by commas.
          addresses.add(address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength());
        }
        page.append("<tr class=\"mainTable\"><td>").append(escape(nic.getName())).append("</td><td>")
            .append(nic.isUp() ? "up" : "down").append(nic.isLoopback() ? ", loopback" : "")
            .append("</td><td>").append(nic.getMTU()).append("</td><td>")
            .append(hardwareAddress(nic.getHardwareAddress())).append("</td><td>")
            .append(escape(String.join(", ", addresses))).append("</td></tr>\n");
      }
    } catch (SocketException e) {
      page.append("<tr><td colspan=\"5\">").append(escape(String.valueOf(e))).append("</td></tr>\n");
    }
    page.append("</table>\n");
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  /**
   * Renders each byte as two lowercase hex digits joined by colons, e.g. bytes 0x00, 0x1a and -1
   * give "00:1a:ff". A null array, which NetworkInterface returns when there is no hardware
   * address, gives an empty cell.
   */
  static String hardwareAddress(byte[] mac) {
    if (mac == null) {
      return "";
    }
    StringBuilder text = new StringBuilder();
    for (byte b : mac) {
      if (text.length() > 0) {
        text.append(':');
      }
      text.append(String.format("%02x", b & 0xff));
    }
    return text.toString();
  }

  private static String escape(String text) {
    return HtmlEscapers.htmlEscaper().escape(text);
  }

  @Override
  public String getTitle() {
    return "Network";
  }

  @Override
  public String getPath() {
    return "/network";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
