package com.peldavik.foundation.pbrpc.tls;

import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ObjectArrays;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.SearchStatistic;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;

/**
 * Decorates a {@link NetworkConnection} in order to en/decrypt the provided read/write operations
 * with a TLS peer on the other side.
 */
public class TlsConnection extends NetworkConnection {

    //==[ Metrics ]================================================================================
    /** Bytes decrypted by the TLS engine. */
    private static final Counter2 decryptedBytesRx =
            new Counter2("/rpc/tls/decrypted_bytes_rx", Metrics$MetricDescription$Unit.NO_UNIT, "Bytes TLS decrypted");
    /** Plaintext bytes consumed for encryption by the TLS engine. */
    private static final Counter2 encryptedBytesRx =
            new Counter2("/rpc/tls/encrypted_bytes_rx", Metrics$MetricDescription$Unit.NO_UNIT, "Bytes TLS encrypted");
    /** Bytes decrypted into the intermediate read buffer. */
    private static final Counter2 decryptedCopyBytesRx =
            new Counter2("/rpc/tls/decrypted_copy_bytes_rx", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Bytes TLS decrypted and copied");
    /** Encrypted bytes kept in the network buffer after compaction. */
    private static final Counter2 decryptedCompactedBytesRx =
            new Counter2("/rpc/tls/decrypted_compacted_bytes_rx", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Bytes TLS decrypted and compacted");

    private static final String fingerprintAlgorithm = SslConfig.fingerprintAlgorithm;

    private static final BooleanConstant negotiateEncryptionFlag = new BooleanConstant("rpc.negotiateEncryption", true);
    private static final BooleanConstant forceNonEncryptedConnectionsFlag = new BooleanConstant("rpc.forceNonEncryptedConnections", false);

    /**
     * Protocols to enable if supported, first one has highest priority.
     */
    private static final String[] tlsProtocolNames = {
            "TLSv1.2",
            "TLSv1"
    };

    /**
     * List of encrypted cipher suites to negotiate, in order of preference.
     */
    private static final String[] encryptedCipherSuiteNames = {
            // TLS 1.3
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_AES_128_GCM_SHA256",

            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA"
    };

    private static final String[] plaintextCipherSuiteNames = {
            "TLS_RSA_WITH_NULL_SHA256",
            "TLS_ECDHE_RSA_WITH_NULL_SHA",
            "TLS_ECDHE_ECDSA_WITH_NULL_SHA",
    };

    private static final String[] allCipherSuiteNames =
            ObjectArrays.concat(encryptedCipherSuiteNames, plaintextCipherSuiteNames, String.class);

    private static SSLParameters defaultSslParameters() {
        try {
            return SSLContext.getDefault().getSupportedSSLParameters();
        } catch (NoSuchAlgorithmException e) {
            return new SSLParameters();
        }
    }

    /** Final list of active protocols. */
    private static final String[] enabledProtocolNames =
            intersect(tlsProtocolNames, defaultSslParameters().getProtocols());

    /** List of cipher suites we want to have enabled (intersection with the suites supported by the default SSL context). */
    private static final String[] encryptedCipherSuites = intersect(encryptedCipherSuiteNames, defaultSslParameters().getCipherSuites());
    private static final String[] plaintextCipherSuites = intersect(plaintextCipherSuiteNames, defaultSslParameters().getCipherSuites());

    /** All cipher suites for a server to be able to accept encrypted and plain connections. */
    private static final String[] serverCipherSuites = intersect(allCipherSuiteNames, defaultSslParameters().getCipherSuites());

    //===[ Configuration Monitoring ]===============================================================
    private static final SearchStatistic tlsProtocolsMetric =
            new SearchStatistic("/rpc/tls_protocols", "Enabled TLS protocols");
    private static final SearchStatistic plaintextClientCipherSuitesMetric =
            new SearchStatistic("/rpc/tls_cipher_suites_client_plaintext", "Enabled TLS cipher suites - plaintext client");
    private static final SearchStatistic encryptedClientCipherSuitesMetric =
            new SearchStatistic("/rpc/tls_cipher_suites_client_encrypted", "Enabled TLS cipher suites - encrypted client");
    private static final SearchStatistic serverCipherSuitesMetric =
            new SearchStatistic("/rpc/tls_cipher_suites_server", "Enabled TLS Cipher Suites - server");
    static {
        tlsProtocolsMetric.set(Joiner.on(" ").join(enabledProtocolNames));
        // only export cipher suites if we support negotiate mode
        if (negotiateEncryptionFlag.get()) {
            plaintextClientCipherSuitesMetric.set(Joiner.on(" ").join(plaintextCipherSuites));
            encryptedClientCipherSuitesMetric.set(Joiner.on(" ").join(encryptedCipherSuites));
            serverCipherSuitesMetric.set(Joiner.on(" ").join(serverCipherSuites));
        }
    }

    private static String[] intersect(String[] ciphers, String[] supportedCiphers) {
        Set<String> ciphersSet = new LinkedHashSet<>(Arrays.asList(ciphers));
        ciphersSet.retainAll(Arrays.asList(supportedCiphers));
        return ciphersSet.toArray(new String[0]);
    }

    /** Engine doing the TLS work for this connection. */
    private final SSLEngine sslEngine;

    /** Rejects peers that do not speak TLS instead of falling back to plaintext. */
    private final boolean forbidPlainTextClients;

    /** Packet buffer size of the TLS session. */
    private final int packetBufferSize;
    /** Twice the application buffer size of the TLS session. */
    private final int applicationBufferSize;

    /**
     * When caller does not provide enough space in the previously written read buffer, this intermediate buffer
     * is allocated in order to decrypt SSL records
     */
    private ReusableBuffer inReadBuffer;
    /** Encrypted data read from the socket and not yet decrypted. */
    private ReusableBuffer inNetBuffer;
    /** Encrypted data waiting to be written to the socket. */
    private ReusableBuffer outBuffer;
    /** A temporary buffer for wrapping/unwrapping plaintext during handshake */
    private ReusableBuffer appOutBuffer;
    /** keeps incoming plaintext data after falling back from TLS */
    private ReusableBuffer inPlainViewBuffer;

    private SSLEngineResult.HandshakeStatus handshakeStatus;
    private boolean handshakeComplete;
    /** The saved SocketChannel`s interest while in handshake. */
    private int savedInterestOps = -1;
    private boolean outboundClosed;
    /** internal state machine in order to solve TLS issue which require write before fully shutdown. */
    private boolean shutdownComplete;
    private boolean closed;
    private Certificate[] peerCertificates;
    /**
     * Whether application data is encrypted; decided when the handshake finishes or when the peer
     * turns out not to speak TLS.
     */
    private boolean encryptInTransit;
    /** Value of rpc.negotiateEncryption when the connection was created. */
    private final boolean negotiateEncryption;

    /**
     * Wraps the incoming plain connection into a TLS enabled one. The handshake is driven by
     * {@link #doHandshake(SelectionKey)}.
     */
    public TlsConnection(SocketChannel socketChannel, SslConfig config, boolean requireConfidentiality, boolean clientMode) throws SSLException {
        super(socketChannel);

        sslEngine = config.getSslContext().createSSLEngine();
        sslEngine.setUseClientMode(clientMode);
        forbidPlainTextClients = config.isPlaintextForbidden();
        negotiateEncryption = negotiateEncryptionFlag.get();

        SSLParameters parameters = sslEngine.getSSLParameters();
        parameters.setUseCipherSuitesOrder(true);
        parameters.setWantClientAuth(true); // client certificates are requested, not required
        parameters.setProtocols(enabledProtocolNames);
        final String[] cipherSuites;
        if (negotiateEncryption) {
            if (clientMode) {
                cipherSuites = requireConfidentiality ? encryptedCipherSuites : plaintextCipherSuites;
            } else { // a server uses all available suites and negotiates with the client
                cipherSuites = serverCipherSuites;
            }
        } else { // reject any plaintext transmission in that configuration
            cipherSuites = encryptedCipherSuites;
        }
        parameters.setCipherSuites(cipherSuites);

        sslEngine.setSSLParameters(parameters);

        final String sslCapabilities = "";
        if (Logging.isInfo()) {
            final String tlsMode = clientMode ? "TLS Client" : "TLS Server";
            final String encryptionMode;
            if (negotiateEncryption) {
                encryptionMode = sslCapabilities + "Negotiate" + (clientMode ? (requireConfidentiality ? "/Encrypted" : "/Plaintext") : "");
            } else {
                encryptionMode = "HandshakeAuthPlaintext";
            }
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "%s configured in %s mode with protocols=%s ciphers=%s",
                    tlsMode, encryptionMode, String.join(", ", sslEngine.getEnabledProtocols()),
                    String.join(", ", sslEngine.getEnabledCipherSuites()));
        }

        packetBufferSize = sslEngine.getSession().getPacketBufferSize();
        applicationBufferSize = 2 * sslEngine.getSession().getApplicationBufferSize();
        // warn only once
        if (!bufferSizeWarned && ((packetBufferSize != 16709 && packetBufferSize != 16921) || applicationBufferSize != 33408)) {
            bufferSizeWarned = true;
            Logging.logMessage(Logging.LEVEL_INFO, this, "Unexpected TLS buffer size: network %d bytes, application %d bytes",
                    packetBufferSize, applicationBufferSize);
        }

        inNetBuffer = BufferPool.allocate(packetBufferSize);

        inReadBuffer = BufferPool.allocate(applicationBufferSize);
        inReadBuffer.position(inReadBuffer.capacity()); // nothing yet to read

        outBuffer = BufferPool.allocate(packetBufferSize);

        appOutBuffer = BufferPool.allocate(packetBufferSize);

        if (clientMode) {
            handshakeStatus = HandshakeStatus.NEED_WRAP;
        } else {
            handshakeStatus = HandshakeStatus.NEED_UNWRAP;
        }

        sslEngine.beginHandshake();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (!handshakeComplete || outboundClosed) {
            return 0;
        }

        if (inPlainViewBuffer != null) { // plaintext received during the handshake is delivered first
            assert !encryptInTransit;
            int copied = BufferUtil.copyTo(dst, inPlainViewBuffer.getBuffer());
            assert copied > 0;
            if (inPlainViewBuffer.remaining() == 0) {
                BufferPool.free(inPlainViewBuffer);
                inPlainViewBuffer = null;
            }
            if (dst.hasRemaining()) {
                return copied + super.read(dst);
            } else {
                return copied;
            }
        } else if (!encryptInTransit) {
            return super.read(dst);
        }

        int total = readDecrypted(new ByteBuffer[]{dst});
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "--> read %d bytes", total);
        }
        return total;
    }

    @Override
    public long readBuffers(ByteBuffer[] dsts) throws IOException {
        if (!handshakeComplete || outboundClosed) {
            return 0;
        }

        if (inPlainViewBuffer != null) { // plaintext received during the handshake is delivered first
            assert !encryptInTransit;
            int copied = BufferUtil.copyTo(dsts, inPlainViewBuffer.getBuffer());
            assert copied > 0;
            if (inPlainViewBuffer.remaining() == 0) {
                BufferPool.free(inPlainViewBuffer);
                inPlainViewBuffer = null;
            }
            if (BufferUtil.hasRemaining(dsts)) {
                return copied + super.readBuffers(dsts);
            } else {
                return copied;
            }
        } else if (!encryptInTransit) {
            return super.readBuffers(dsts);
        }

        long total = readDecrypted(dsts);
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "--> read %d bytes", total);
        }
        return total;
    }

    private int readDecrypted(ByteBuffer[] dsts) throws IOException {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "read(%s, %d bytes): inRead %s (%d bytes), inNet %s (%d bytes)",
                dsts.length, BufferUtil.remaining(dsts),
                inReadBuffer, inReadBuffer == null ? 0 : inReadBuffer.remaining(),
                inNetBuffer, inNetBuffer == null ? 0 : inNetBuffer.remaining());

        int total = BufferUtil.copyTo(dsts, inReadBuffer);
        if (inReadBuffer != null && !inReadBuffer.hasRemaining()) {
            BufferPool.free(inReadBuffer);
            inReadBuffer = null;
        }
        if (!BufferUtil.hasRemaining(dsts)) {
            return total;
        } else {
            assert inReadBuffer == null : inReadBuffer + " " + Arrays.toString(dsts);
            assert inNetBuffer == null || inNetBuffer.position() > 0 : inNetBuffer;
        }

        // We fill up the TLS network buffer with encrypted data and ask SSL Engine to decrypt to the dsts.
        // During decrypt, SSL Engine may produce overflow because the dsts does not have sufficient space.
        // Additionally, it may produce underflow because the TLS network buffer does not have sufficient data.

        if (inNetBuffer == null) {
            inNetBuffer = BufferPool.allocate(packetBufferSize);
        }
        assert inNetBuffer.hasRemaining();
        int read = super.read(inNetBuffer.getBuffer());
        if (read < 0) {
            BufferPool.free(inNetBuffer);
            inNetBuffer = null;
            return total == 0 ? read : total;
        }
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Read %d bytes from socket, inNet %s", read, inNetBuffer);
        }

        inNetBuffer.flip(); // Here inNetBuffer has "position = 0, limit = buffered bytes"
        if (!inNetBuffer.hasRemaining()) {
            // nothing to decrypt, no need to keep the BB allocated
            BufferPool.free(inNetBuffer);
            inNetBuffer = null;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Nothing to decrypt, returning %d", total);
            }
            return total;
        }
        assert BufferUtil.hasRemaining(dsts) : dsts[dsts.length - 1].remaining();
        assert inReadBuffer == null;

        // decrypt directly to caller's dsts as far as possible
        SSLEngineResult result;
        while (true) {
            result = sslEngine.unwrap(inNetBuffer.getBuffer(), dsts);
            assert result.getHandshakeStatus() != NEED_TASK;
            if (result.getStatus() != Status.OK) {
                break;
            }
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Directly decrypted %d bytes from socket buffer, %s socket buffer remaining",
                        result.bytesProduced(), inNetBuffer.remaining());
            }
            assert result.bytesProduced() > 0;
            total += result.bytesProduced();
            decryptedBytesRx.add(result.bytesProduced());
        }

        if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Underflow direct, returning %d bytes in buffer", total);
            }
            assert result.bytesProduced() == 0;

            // If inNetBuffer is empty, we do not keep the BB allocated.
            if (!inNetBuffer.hasRemaining()) { // there is no data remaining in inNetBuffer
                BufferPool.free(inNetBuffer);
                inNetBuffer = null;
            } else { // inNetBuffer retains some encrypted data to decrypt
                inNetBuffer.compact();
                decryptedCompactedBytesRx.add(inNetBuffer.position());
            }
            return total;
        } else if (result.getStatus() == Status.CLOSED) {
            assert result.bytesProduced() == 0;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Session closed, %d bytes in buffer", total);
            }
            // caller needs to call close()
            return total;
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Target overflow, %d is not enough", BufferUtil.remaining(dsts));
        }

        assert result.getStatus() == Status.BUFFER_OVERFLOW;
        // the caller dsts is not big enough to store the entire decrypted data from inNetBuffer
        // It needs to be stored in some internal buffer which need to be delivered to caller later
        assert inReadBuffer == null;
        inReadBuffer = BufferPool.allocate(applicationBufferSize);

        // same as the first loop, but into the internal buffer
        while (true) {
            result = sslEngine.unwrap(inNetBuffer.getBuffer(), inReadBuffer.getBuffer());
            assert result.getHandshakeStatus() != NEED_TASK;
            if (result.getStatus() != Status.OK) {
                break;
            }
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Indirectly decrypted %d bytes to temp buffer, had %d in temp buffer before",
                        result.bytesProduced(), total);
            }
            assert result.bytesProduced() > 0;
            decryptedCopyBytesRx.add(result.bytesProduced());
            decryptedBytesRx.add(result.bytesProduced());
        }

        if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Underflow indirect, returning %d bytes in buffer", total);
            }
            assert result.bytesProduced() == 0;
            // caller needs to call read again
        } else if (result.getStatus() == Status.CLOSED) {
            assert result.bytesProduced() == 0;
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Session closed, %d bytes in buffer", total);
            }
            // caller needs to call close()
        } else {
            // This should not happen
            assert result.getStatus() == Status.BUFFER_OVERFLOW;
            throw new IOException("Unexpected state " + result.toString() + " " + sslEngine.toString() + " " + inReadBuffer.toString());
        }

        inReadBuffer.flip();
        total += BufferUtil.copyTo(dsts, inReadBuffer);
        if (!inReadBuffer.hasRemaining()) {
            BufferPool.free(inReadBuffer);
            inReadBuffer = null;
        }

        // If inNetBuffer is empty, we do not keep the BB allocated.
        if (!inNetBuffer.hasRemaining()) { // there is no data remaining in inNetBuffer
            BufferPool.free(inNetBuffer);
            inNetBuffer = null;
        } else { // inNetBuffer retains some encrypted data remaining, so it should be compacted to become ready for reading again
            inNetBuffer.compact();
            decryptedCompactedBytesRx.add(inNetBuffer.position());
        }

        return total;
    }

    @Override
    public boolean hasBufferedInput() {
        // Data could also be already decrypted and available in inReadBuffer
        return encryptInTransit && (inReadBuffer != null || inNetBuffer != null);
    }

    @Override
    public boolean hasBufferedOutput() {
        if (!handshakeComplete || outboundClosed || !encryptInTransit) {
            return false;
        }
        return outBuffer != null && outBuffer.hasRemaining();
    }

    /**
     * Tries to flush as much as possible of the output buffer.
     *
     * @return {@code COMPLETE} if nothing is left to write, {@code INCOMPLETE} if bytes remain in the buffer,
     *         {@code CONNECTION_CLOSED} if the channel reported the connection as closed
     * @throws IOException on write errors
     */
    @Override
    public WriteStatus flushWriteBuffer() throws IOException {
        if (!handshakeComplete || outboundClosed || !encryptInTransit) {
            // nothing buffered
            return WriteStatus.COMPLETE;
        } else if (outBuffer == null) {
            return WriteStatus.COMPLETE;
        } else if (!outBuffer.hasRemaining()) { // all sent before?
            BufferPool.free(outBuffer);
            outBuffer = null;
            return WriteStatus.COMPLETE;
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending %d cipher bytes from buffer", outBuffer.remaining());
        }
        int currentWritten = channel.write(outBuffer.getBuffer());
        if (currentWritten == -1) { // connection closed
            return WriteStatus.CONNECTION_CLOSED;
        } else if (!outBuffer.hasRemaining()) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "--> flushWriteBuffer emptied successfully");
            }
            BufferPool.free(outBuffer);
            outBuffer = null;
            return WriteStatus.COMPLETE;
        } else {
            return WriteStatus.INCOMPLETE; // still not all of out buffer send
        }
    }

    /**
     * Encrypts and writes the given data to the socket channel.
     *
     * @param srcs data to write
     * @return the number of plaintext bytes consumed, 0 if earlier cipher bytes are still pending,
     *         -1 if the connection was closed
     */
    @Override
    public long writeBuffers(ByteBuffer[] srcs) throws IOException {
        if (!handshakeComplete || outboundClosed) {
            return 0;
        } else if (!encryptInTransit) { // unencrypted mode writes directly
            return channel.write(srcs);
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "write(%d, %d) bytes", srcs.length, BufferUtil.remaining(srcs));
        }

        switch (flushWriteBuffer()) {
            case CONNECTION_CLOSED:
                return -1;
            case INCOMPLETE:
                return 0;
        }

        assert outBuffer == null || !outBuffer.hasRemaining() : outBuffer; // otherwise this breaks the sync write and skips the rest of data

        if (outBuffer == null) {
            outBuffer = BufferPool.allocate(packetBufferSize);
        } else {
            outBuffer.clear();
        }

        // Encrypt into the out buffer.
        SSLEngineResult result = sslEngine.wrap(srcs, outBuffer.getBuffer());
        assert result.getHandshakeStatus() != NEED_TASK;

        if (result.getStatus() == Status.OK) {
            // At this point, result.bytesConsumed() = total bytes read from srcs

            outBuffer.flip(); // Here outBuffer has "position = 0, limit = bytes produced"
            encryptedBytesRx.add(result.bytesConsumed());
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending %d cipher bytes", outBuffer.remaining());
            }

            // the channel is non-blocking, so not everything may be written
            int target = channel.write(outBuffer.getBuffer());
            if (target == -1) {
                // caller needs to call close() anyway
                return -1;
            }

            // It is possible that not all data of out buffer have been flushed out
            if (!outBuffer.hasRemaining()) { // all flush/written to remote node
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "--> write(%d plain, %d cipher) done",
                            result.bytesConsumed(), target);
                }
                BufferPool.free(outBuffer);
                outBuffer = null;
            } else if (Logging.isDebug()) {
                // the rest is kept in the buffer and written later
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "-->write(%d) keeps %d bytes in buffer",
                        result.bytesConsumed(), outBuffer.remaining());
            }
            // return the actual consumed number of bytes by the caller
            return result.bytesConsumed();
        } else {
            assert result.bytesConsumed() == 0 : result;
            throw new IOException("The SSLEngine is in an unexpected write state: " + result.getStatus());
        }

    }

    @Override
    public boolean isShutdown() {
        return outboundClosed;
    }

    @Override
    public boolean shutdownSsl(SelectionKey key) throws IOException {
        if (!handshakeComplete) { // handshake not completed - we can quit immediately
            outboundClosed = true;

            return true;
        }

        // shutdown handshake process has been initiated, if done we quit immediately
        if (shutdownComplete) {
            return shutdownComplete;
        }

        if (!outboundClosed) {
            if (Logging.isDebug()) {
                final InetAddress remoteAddress = channel.socket().getInetAddress();
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "shutdown SSL connection of %s:%d",
                        remoteAddress.toString(), channel.socket().getPort());
            }
            sslEngine.closeOutbound();
            outboundClosed = true;

            // stop reading till we are done
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
        }

        if (outBuffer == null) {
            outBuffer = BufferPool.allocate(packetBufferSize);
        }
        if (appOutBuffer == null) {
            appOutBuffer = BufferPool.allocate(packetBufferSize);
        }
        outBuffer.flip();
        boolean flushed = flushOutBuffer();
        if (flushed && sslEngine.isOutboundDone()) {
            // we are done, nothing needs to be added to buffer
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            shutdownComplete = true;
        }

        if (!sslEngine.isOutboundDone()) { // fill up output buffer to write header for shutdown process
            SSLEngineResult result = sslEngine.wrap(appOutBuffer.getBuffer(), outBuffer.getBuffer());
            outBuffer.flip();

            switch (result.getStatus()) {
                case OK:
                    throw new IOException("This should not happen");
                case BUFFER_OVERFLOW:
                    flushOutBuffer(); // force flush of out buffer
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    break;
                case CLOSED:
                    flushed = flushOutBuffer();
                    if (flushed && sslEngine.isOutboundDone()) {
                        // all data was send
                        // remove OP_WRITE
                        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                        shutdownComplete = true;
                    } else { // we need to wait till the selector interested in further write
                        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    }
                    break;
                default:
                    throw new IOException("The SSLEngine is in an unexpected write state: " + result.getStatus().toString());
            }
        }

        return shutdownComplete;
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }

        try {
            super.close();
            try {
                sslEngine.closeInbound();
                sslEngine.closeOutbound();
            } catch (SSLException e) {
                // ignored
            }
            freeBuffers();
            outboundClosed = true;
            closed = true;
        } catch (Throwable t) {
            Logging.logError(this, "Failed to close the connection.", t);
            throw new IOException(t);
        }
    }

    private void freeBuffers() {
        BufferPool.free(inNetBuffer);
        inNetBuffer = null;
        BufferPool.free(inReadBuffer);
        inReadBuffer = null;
        BufferPool.free(outBuffer);
        outBuffer = null;
        BufferPool.free(appOutBuffer);
        appOutBuffer = null;
        BufferPool.free(inPlainViewBuffer);
        inPlainViewBuffer = null;
    }

    private boolean flushOutBuffer() throws IOException {
        channel.write(outBuffer.getBuffer());
        final boolean allWritten = !outBuffer.hasRemaining();
        outBuffer.compact();
        return allWritten;
    }

    /**
     * Performs/continues the handshake process in a non-blocking manner.
     * @return {@code true} if the handshake has finished, {@code false} otherwise.
     */
    @Override
    @SneakyThrows
    public boolean doHandshake(SelectionKey key) {
        if (handshakeComplete || outboundClosed) {
            return handshakeComplete;
        }

        if (savedInterestOps == -1) {
            savedInterestOps = key.interestOps();
            // stop reading or writing during the handshake
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ & ~SelectionKey.OP_WRITE);
        }

        try {
            switch (handshakeStatus) {
                case NEED_WRAP:
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
                    final SSLEngineResult result = sslEngine.wrap(appOutBuffer.getBuffer(), outBuffer.getBuffer());
                    outBuffer.flip();
                    handshakeStatus = result.getHandshakeStatus();
                    switch (result.getStatus()) {
                        case OK:
                            // flush the data if we can
                            flushOutBuffer();
                            processHandshakeStatus(key, handshakeStatus);
                            break;
                        case BUFFER_OVERFLOW:
                            // make sure to empty the out buffer over network
                            flushOutBuffer();
                            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                            // the bytes not flushed stay in the buffer for the next call
                            break;
                        default:
                            throw new IOException("The SSLEngine is in an unexpected handshake state: " + handshakeStatus.toString());
                    }
                    break;
                case NEED_UNWRAP:
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                    final int read = channel.read(inNetBuffer.getBuffer());
                    if (read == -1) {
                        // Propagate EoF as connection loss
                        throw new IOException("End of stream has been reached");
                    }
                    boolean bufferUnderflow = false;

                    do {
                        inNetBuffer.flip(); // moving position = 0, limit = read bytes
                        SSLEngineResult decrypt;
                        try {
                            decrypt = sslEngine.unwrap(inNetBuffer.getBuffer(), appOutBuffer.getBuffer());
                        } catch (SSLException e) {
                            if (e.getMessage().contains("plaintext")) {
                                if (forbidPlainTextClients) {
                                    Logging.logMessage(Logging.LEVEL_INFO, this, "Rejected plaintext connection from %s",
                                            channel.getRemoteAddress());
                                    throw e;
                                }
                                // the peer does not speak TLS, keep what was received for the following plain reads
                                inPlainViewBuffer = inNetBuffer.createRemainingViewBuffer();

                                freeHandshakeBuffers();
                                assert inPlainViewBuffer != null;
                                handshakeComplete = true;
                                encryptInTransit = false; // disable SSL wrapping on read and write
                                key.interestOps(key.interestOps() | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                return true;
                            } else throw e;
                        }
                        inNetBuffer.compact();
                        handshakeStatus = decrypt.getHandshakeStatus();
                        switch (decrypt.getStatus()) {
                            case OK:
                                processHandshakeStatus(key, handshakeStatus);
                                break;
                            case BUFFER_UNDERFLOW:
                                // not enough data read from socket channel, so let's wait
                                bufferUnderflow = true;
                                key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                                break;
                            default:
                                throw new IOException("The SSLEngine is in an unexpected handshake state: " + handshakeStatus.toString());
                        }
                    } while (!handshakeComplete && countRemainingAndCompact(inNetBuffer) != 0 && handshakeStatus == NEED_UNWRAP && !bufferUnderflow);
                    break;
                case FINISHED:
                    // flush the output buffer first
                    outBuffer.flip();
                    if (flushOutBuffer()) {
                        onHandshakeFinished(key);
                    } else {
                        // still data remaining, so still write interested
                        key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                    }
                    break;
                case NEED_TASK:
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                    runDelegatedTasks(key);
                    break;
                default:
                    throw new IOException("The SSLEngine is in an unexpected handshake state: " + handshakeStatus.toString());
            }
        } catch (SSLHandshakeException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "SSL Handshake with remote client: %s failed. Please check your configuration and certificates. Error: %s",
                    channel.socket().getRemoteSocketAddress(), Throwables.getRootCause(e).getMessage());
            throw e;
        }
        return handshakeComplete;
    }

    private void onHandshakeFinished(SelectionKey key) {
        handshakeComplete = true;
        inNetBuffer.clear();
        outBuffer.clear();
        // restore the interest saved before the handshake
        key.interestOps(savedInterestOps);

        try {
            peerCertificates = sslEngine.getSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) { // no verified peer certificate
            peerCertificates = null;
        }

        // the negotiated suite may be a plaintext one
        final String negotiatedCipherSuite = sslEngine.getSession().getCipherSuite();
        encryptInTransit = negotiateEncryption
                && Arrays.stream(plaintextCipherSuiteNames).noneMatch(negotiatedCipherSuite::equals)
                && !forceNonEncryptedConnectionsFlag.get();

        InetAddress remoteAddress = channel.socket().getInetAddress();
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "TLS-handshake for %s:%d finished: cipher=%s, peer_cert=%s, transit_encryption=%s",
                remoteAddress.toString(),
                channel.socket().getPort(),
                negotiatedCipherSuite + " (" + sslEngine.getSession().getProtocol() + ")",
                peerCertificates == null ? "NONE" : com.peldavik.util.CertificateUtil.describe(peerCertificates),
                encryptInTransit);

        assert inNetBuffer.position() == 0 : inNetBuffer;
        assert !inReadBuffer.hasRemaining() : inReadBuffer;

        assert outBuffer.position() == 0 : outBuffer;

        freeHandshakeBuffers();
    }

    private void freeHandshakeBuffers() {
        BufferPool.free(inNetBuffer);
        inNetBuffer = null;
        BufferPool.free(inReadBuffer);
        inReadBuffer = null;
        BufferPool.free(outBuffer);
        outBuffer = null;
        BufferPool.free(appOutBuffer);
        appOutBuffer = null;
    }

    boolean hasNoBuffers() {
        return inNetBuffer == null && inReadBuffer == null && outBuffer == null && appOutBuffer == null;
    }

    /**
     * Modifies the Selector interest based on the next handshake status.
     */
    private void processHandshakeStatus(SelectionKey key, HandshakeStatus handshakeStatus) throws IOException {
        switch (handshakeStatus) {
            case NEED_UNWRAP:
                key.interestOps(key.interestOps() | SelectionKey.OP_READ);
                break;
            case NEED_WRAP:
                key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                break;
            case FINISHED:
                // flush the output buffer first
                outBuffer.flip();
                if (flushOutBuffer()) { // we could flush it fully
                    onHandshakeFinished(key);
                } else {
                    // still data remaining, so still write interested
                    key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                }
                break;
            case NEED_TASK:
                key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                runDelegatedTasks(key);
                break;
            default:
                throw new IOException("The SSLEngine is in an unexpected handshake state: " + handshakeStatus.toString());
        }
    }

    /**
     * Runs the engine's delegated tasks on the calling thread, then updates the interest ops
     * from the new handshake status.
     */
    private void runDelegatedTasks(SelectionKey key) throws IOException {
        final int interestOps = key.interestOps();

        // disarm interests till completion of delegated tasks
        key.interestOps(0);

        Runnable task;
        while ((task = sslEngine.getDelegatedTask()) != null) {
            task.run();
        }

        handshakeStatus = sslEngine.getHandshakeStatus();

        switch (handshakeStatus) {
            case NEED_UNWRAP:
                key.interestOps(interestOps | SelectionKey.OP_READ);
                break;
            case NEED_WRAP:
                key.interestOps(interestOps | SelectionKey.OP_WRITE);
                break;
            case FINISHED:
                onHandshakeFinished(key);
                break;
            default:
                throw new IOException("The SSLEngine is in an unexpected handshake state: " + handshakeStatus.toString());
        }
    }

    @Override
    @SneakyThrows
    public ClientIdentity getClientIdentity() {
        assert handshakeComplete;

        final InetSocketAddress clientAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        final InetSocketAddress localAddress = (InetSocketAddress) channel.socket().getLocalSocketAddress();

        if (clientAddress == null) {
            throw new IOException("Could not determine remote socket address");
        }

        if (localAddress == null) {
            throw new IOException("Could not determine local socket address");
        }

        if (peerCertificates != null && peerCertificates.length > 0) {
            final X509Certificate certificate = (X509Certificate) peerCertificates[0];

            final ByteString fingerprint;
            try {
                final MessageDigest md = MessageDigest.getInstance(fingerprintAlgorithm);
                md.update(certificate.getEncoded());
                fingerprint = ByteString.copyFromUtf8(new String(Hex.encodeHex(md.digest())));
            } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, TlsConnection.class,
                        "Unable to get certificate fingerprint, falling back to unauthenticated client identity: %s", e);
                return ClientIdentity.createTLSWithoutClientCertificate(clientAddress, localAddress, encryptInTransit);
            }

            return createClientIdentity(certificate, fingerprint, clientAddress, localAddress, encryptInTransit);
        }

        return ClientIdentity.createTLSWithoutClientCertificate(clientAddress, localAddress, encryptInTransit);
    }

    static ClientIdentity createClientIdentity(X509Certificate certificate, ByteString optionalFingerprint, InetSocketAddress clientAddress, InetSocketAddress localAddress, boolean encrypted) {
        ByteString fingerprint = optionalFingerprint;

        if (fingerprint == null) {
            try {
                final MessageDigest md = MessageDigest.getInstance(fingerprintAlgorithm);
                md.update(certificate.getEncoded());
                fingerprint = ByteString.copyFromUtf8(new String(Hex.encodeHex(md.digest())));
            } catch (NoSuchAlgorithmException | CertificateEncodingException e2) {
                Logging.logMessage(Logging.LEVEL_ERROR, TlsConnection.class,
                        "Unable to get certificate fingerprint, falling back to unauthenticated client identity: %s", e2);
                return ClientIdentity.createTLSWithoutClientCertificate(clientAddress, localAddress, encrypted);
            }
        }

        return ClientIdentity.createFromX509Cert(clientAddress, localAddress, fingerprint,
                certificate.getSubjectX500Principal().getName(), encrypted);
    }

    @Override
    public SessionInfo getSessionInfo() {
        return new SessionInfo(negotiateEncryption ? EncryptionMode.NEGOTIATE : EncryptionMode.AUTHENTICATE,
                sslEngine.getSession().getCipherSuite() + " (" + sslEngine.getSession().getProtocol() + ")",
                peerCertificates == null ? "NONE"
                : com.peldavik.util.CertificateUtil.describe(peerCertificates),
                encryptInTransit);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("encryptInTransitEnabled", encryptInTransit)
                .add("negotiatedCipherSuite", sslEngine.getSession().getCipherSuite())
                .add("negotiateEncryption", negotiateEncryption)
                .add("clientCertificate", peerCertificates == null ? "NONE" : com.peldavik.util.CertificateUtil.describe(peerCertificates))
                .add("forbidPlainTextClients", forbidPlainTextClients)
                .add("enabledCipherSuites", sslEngine.getEnabledCipherSuites())
                .add("enabledProtocols", sslEngine.getEnabledProtocols())
                .add("socketChannel", channel)
                .add("write/outbuffer", outBuffer == null ? 0 : outBuffer.remaining())
                .add("read/inNetBuffer", inNetBuffer == null ? 0 : inNetBuffer.remaining())
                .add("read/inReadBuffer", inReadBuffer == null ? 0 : inReadBuffer.remaining())
                .omitNullValues()
                .toString();
    }

    private static int countRemainingAndCompact(ReusableBuffer bb) {
        bb.flip();
        int remaining = bb.remaining();
        bb.compact();
        return remaining;
    }

    boolean isEncryptInTransit() {
        return encryptInTransit;
    }

    /** Set once the unexpected TLS buffer size warning has been logged. */
    private static volatile boolean bufferSizeWarned;
}
