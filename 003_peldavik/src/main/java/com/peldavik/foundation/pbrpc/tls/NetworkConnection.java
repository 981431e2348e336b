package com.peldavik.foundation.pbrpc.tls;

import com.peldavik.authorization.ClientIdentity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A plain TCP connection: reads and writes go straight to the socket channel. {@link
 * TlsConnection} puts TLS in between.
 */
public class NetworkConnection {

    protected final SocketChannel channel;

    public NetworkConnection(SocketChannel channel) {
        this.channel = channel;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    public long readBuffers(ByteBuffer[] dsts) throws IOException {
        return channel.read(dsts);
    }

    public long writeBuffers(ByteBuffer[] srcs) throws IOException {
        return channel.write(srcs);
    }

    /** Whether bytes were read from the socket that read() has not returned yet. */
    public boolean hasBufferedInput() {
        return false;
    }

    /** Whether bytes were accepted by write() that are not on the socket yet. */
    public boolean hasBufferedOutput() {
        return false;
    }

    public WriteStatus flushWriteBuffer() throws IOException {
        return WriteStatus.COMPLETE;
    }

    /** Drives the handshake; true once data may be read and written. */
    public boolean doHandshake(SelectionKey key) {
        return true;
    }

    public boolean isShutdown() {
        return false;
    }

    /** Sends what closing the session needs; true when done. */
    public boolean shutdownSsl(SelectionKey key) throws IOException {
        return true;
    }

    public void close() throws IOException {
        channel.close();
    }

    /** The peer of this connection; a plain connection has no certificate. */
    public ClientIdentity getClientIdentity() {
        return ClientIdentity.createTLSWithoutClientCertificate(
                (InetSocketAddress) channel.socket().getRemoteSocketAddress(),
                (InetSocketAddress) channel.socket().getLocalSocketAddress(), false);
    }

    public SessionInfo getSessionInfo() {
        return new SessionInfo(EncryptionMode.NONE, "none", "NONE", false);
    }

    @Override
    public String toString() {
        return "NetworkConnection[" + channel + "]";
    }
}
