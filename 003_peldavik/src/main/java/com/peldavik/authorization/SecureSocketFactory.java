/*
 * A socket factory whose static getDefault builds a new instance around the socket factory of a
 * shared SSLContext and passes each createSocket call to it unchanged; the context must be
 * assigned before getDefault is first called.
 */
package com.peldavik.authorization;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

public class SecureSocketFactory extends SocketFactory {

    /**
     * Package-visible and volatile, so code in this package can install the context and later
     * getDefault calls on any thread see it.
     */
    static volatile SSLContext sslContext;
    private final SocketFactory delegate;

    private SecureSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    public static SocketFactory getDefault() {
        return new SecureSocketFactory(sslContext.getSocketFactory());
    }

}
