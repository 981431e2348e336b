/*
 * Static helpers that turn a ListenerConfig into Jetty ServerConnectors. Both public connector
 * methods build an HttpConfiguration through httpConfiguration, then add connectors per listen
 * address through the private addConnector, which applies port, host, idle timeout and connection
 * statistics. The secure variant pairs each HTTP connector with a TLS one on the same address and
 * records the secure port, which the redirect handler installed by insertHandlerWithHttpsRedirect
 * uses to build its target URL.
 */
package com.peldavik.common;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.SecuredRedirectHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/** Adds the HTTP(S) connectors of a {@link ListenerConfig} to a Jetty server. */
public class JettyUtil {

    private JettyUtil() {
    }

    /** A plain HTTP connector on the listener's HTTP port, one per listen address. */
    public static void addConnector(Server server, ListenerConfig config) {
        // One HttpConfiguration serves every address, while httpFactory creates a separate factory
        // for each connector.
        HttpConfiguration http = httpConfiguration(config);
        // A null address in the list yields a connector without a host, which listens on all
        // interfaces.
        for (InetAddress address : config.getAddresses()) {
            addConnector(server, config, address, config.getHttpPort(), httpFactory(http, config));
        }
    }

    /**
     * The HTTP connector plus a TLS connector on the listener's HTTPS port; the HTTP one knows
     * the secure port, so a redirect handler can send clients there.
     */
    public static void addSecureConnectors(Server server, ListenerConfig config) {
        HttpConfiguration http = httpConfiguration(config);
        http.setSecureScheme(config.getScheme());
        http.setSecurePort(config.getHttpsPort());
        // The copy inherits buffer sizes and the secure port; only it gets
        // SecureRequestCustomizer, which marks requests on TLS connections as secure.
        HttpConfiguration https = new HttpConfiguration(http);
        https.addCustomizer(new SecureRequestCustomizer());
        // One server-side factory wraps the prebuilt SSLContext from the listener's SslOptions and
        // is shared by all TLS connectors in the loop.
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setSslContext(config.getSslOptions().getSslContext());
        for (InetAddress address : config.getAddresses()) {
            addConnector(server, config, address, config.getHttpPort(), httpFactory(http, config));
            // The factory order matters: the SSL factory receives the raw connection first and
            // hands the decrypted stream to the HTTP/1.1 factory that uses the HTTPS
            // configuration.
            addConnector(server, config, address, config.getHttpsPort(),
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    httpFactory(https, config));
        }
    }

    /** Puts the handler into the server behind a handler that redirects plain HTTP to HTTPS. */
    public static void insertHandlerWithHttpsRedirect(Server server, HandlerWrapper handler) {
        // insertHandler places the handler between the server and its current handler. The whole
        // chain is then put behind SecuredRedirectHandler in a HandlerList, which redirects
        // requests not on a secure connection and marks them handled, so only secure requests go
        // on to the chain.
        server.insertHandler(handler);
        server.setHandler(new HandlerList(new SecuredRedirectHandler(), server.getHandler()));
    }

    /** A client-side SSL context factory over an existing SSL context. */
    public static SslContextFactory createSslContextFactory(SSLContext sslContext) {
        SslContextFactory.Client factory = new SslContextFactory.Client();
        factory.setSslContext(sslContext);
        return factory;
    }

    private static HttpConfiguration httpConfiguration(ListenerConfig config) {
        HttpConfiguration http = new HttpConfiguration();
        http.setRequestHeaderSize(config.getRequestBufferSize());
        http.setOutputBufferSize(config.getResponseBufferSize());
        // The Jetty version is kept out of the Server response header.
        http.setSendServerVersion(false);
        return http;
    }

    private static HttpConnectionFactory httpFactory(HttpConfiguration http, ListenerConfig config) {
        HttpCompliance compliance = config.getHttpCompliance();
        // Without a configured compliance mode, Jetty's default HTTP compliance applies.
        return compliance == null ? new HttpConnectionFactory(http) : new HttpConnectionFactory(http, compliance);
    }

    private static void addConnector(Server server, ListenerConfig config, InetAddress address, int port,
            org.eclipse.jetty.server.ConnectionFactory... factories) {
        ServerConnector connector = new ServerConnector(server, factories);
        connector.setPort(port);
        if (address != null) {
            connector.setHost(address.getHostAddress());
        }
        // A negative idle timeout keeps Jetty's default; zero and positive values are passed on.
        if (config.getIdleTimeout() >= 0) {
            connector.setIdleTimeout(config.getIdleTimeout());
        }
        // The statistics object is added to the connector as a bean, so it observes that
        // connector's connections.
        if (config.getConnectionStats() != null) {
            connector.addBean(config.getConnectionStats());
        }
        server.addConnector(connector);
    }
}
