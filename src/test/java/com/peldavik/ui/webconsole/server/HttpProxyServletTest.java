/*
 * Checks HttpProxyServlet's link rewriting and its ProxyTarget helpers. Root-relative hrefs in
 * either quote style get the proxy prefix, while relative hrefs stay as they are. An endpoint's IP
 * becomes the host used to reach the status server. Loopback and wildcard addresses are replaced
 * by the service name, and IPv6 addresses are put in brackets. A ProxyTarget built from a request
 * derives both the public proxy base and the status page URL.
 */
package com.peldavik.ui.webconsole.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.proto.MGMTAPI$ServiceDescription;
import com.peldavik.proto.MGMTAPI$ServiceDescription$NetworkEndpoint;
import com.peldavik.proto.MGMTAPI$ServiceDescription$NetworkEndpoint$Protocol;
import com.peldavik.ui.webconsole.server.HttpProxyServlet.ProxyTarget;

import java.lang.reflect.Proxy;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

class HttpProxyServletTest {

    private static String address(String ip) throws Exception {
        return ProxyTarget.determineServiceAddress(
                MGMTAPI$ServiceDescription$NetworkEndpoint.newBuilder().setIpAddress(ip).setPort(9000).build(), "svc");
    }

    @Test
    void rewritesRootLinksThroughTheProxy() {
        // The prefix ends in a slash and replaces the href's leading one. So "/logs" becomes
        // "/proxy/u1/logs" and "/" becomes "/proxy/u1/".
        assertEquals("<a href=\"/proxy/u1/logs\">x</a> <a href='/proxy/u1/'>y</a> <a href=\"rel\">",
                HttpProxyServlet.proxifyInternalLinks("<a href=\"/logs\">x</a> <a href='/'>y</a> <a href=\"rel\">", "/proxy/u1/"));
    }

    @Test
    void targetAddressAndUrl() throws Exception {
        assertEquals("svc", address("127.0.0.1"));
        assertEquals("svc", address("0.0.0.0"));
        assertEquals("10.1.2.3", address("10.1.2.3"));
        assertEquals("[fe80:0:0:0:0:0:0:1]", address("fe80:0:0:0:0:0:0:1"));
        // An endpoint without a port is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ProxyTarget.determineServiceAddress(
                MGMTAPI$ServiceDescription$NetworkEndpoint.newBuilder().setIpAddress("10.1.2.3").build(), "svc"));
        // '#' is encoded as %23 so it stays part of the path rather than starting a fragment. The
        // port is written even when it is the scheme's default, and an empty path adds no trailing
        // slash.
        assertEquals("http://h:80/a%23b", ProxyTarget.generateTargetUrl("http", "h", 80, "a#b"));
        assertEquals("https://h:443", ProxyTarget.generateTargetUrl("https", "h", 443, ""));
    }

    @Test
    void proxyTargetFromARequest() throws Exception {
        Map<String, String> headers = Map.of("Front-End-Https", "on", "Host", "h:8080");
        // Only the four methods ProxyTarget may call are answered. Any other call throws
        // UnsupportedOperationException with its name, so a new dependency shows up as a failure.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        // "u1" appears twice to show that only the leading segment is taken as the
                        // service. The later one stays in the status path.
                        case "getPathInfo": return "/u1/logs/u1";
                        case "getRequestURI": return "/proxy/u1/logs/u1";
                        case "getHeader": return headers.get(a[0]);
                        case "getScheme": return "http";
                        default: throw new UnsupportedOperationException(m.getName());
                    }
                });
        ProxyTarget target = new ProxyTarget(req);
        target.setStatusServer(MGMTAPI$ServiceDescription.newBuilder().setServiceName("svc")
                .setStatusServer(MGMTAPI$ServiceDescription$NetworkEndpoint.newBuilder().setIpAddress("10.1.2.3")
                        .setPort(9000).setProtocol(MGMTAPI$ServiceDescription$NetworkEndpoint$Protocol.HTTP))
                .build());
        // Front-End-Https "on" makes the base https even though getScheme says http. The Host
        // header supplies host and port, and the base ends after the service segment.
        assertEquals("https://h:8080/proxy/u1/", target.getProxyBase());
        // The status URL uses the endpoint's protocol, address and port, followed by the path
        // after the service segment.
        assertEquals("http://10.1.2.3:9000/logs/u1", target.getStatusPageUrl());
    }
}
