/*
 * Extracts the client address from X-Forwarded-For and Forwarded headers. The first listed entry
 * is taken, and brackets and ports are stripped from a for= value. Input that holds no address
 * gives null.
 */
package com.peldavik.ui.webconsole.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ServerUtilsTest {

  @Test
  void clientAddressFromProxyHeaders() {
    assertEquals("10.0.0.1",
        ServerUtils.extractClientIpAddressFromXForwardedForHeader("10.0.0.1, 10.0.0.2"));
    assertNull(ServerUtils.extractClientIpAddressFromXForwardedForHeader(""));
    assertEquals("2001:db8::1", ServerUtils.extractClientIpAddressFromForwardedHeader(
        "for=\"[2001:db8::1]:4711\";proto=https, for=10.0.0.9"));
    // for= need not be the first parameter, and the :8080 port is removed.
    assertEquals("192.0.2.60",
        ServerUtils.extractClientIpAddressFromForwardedHeader("proto=http;for=192.0.2.60:8080"));
    assertNull(ServerUtils.extractClientIpAddressFromForwardedHeader("proto=https"));
  }
}
