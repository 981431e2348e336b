package com.peldavik.foundation.pbrpc.tls;

/**
 * Security state of one connection, as shown on status pages.
 */
public class SessionInfo {
    public final EncryptionMode mode;
    /** Negotiated cipher suite and protocol. */
    public final String cipherSuite;
    /** Description of the peer's certificate chain, "NONE" without one. */
    public final String peerCertificate;
    /** Whether application data is encrypted. */
    public final boolean encrypted;

    public SessionInfo(EncryptionMode mode, String cipherSuite, String peerCertificate, boolean encrypted) {
        this.mode = mode;
        this.cipherSuite = cipherSuite;
        this.peerCertificate = peerCertificate;
        this.encrypted = encrypted;
    }

    @Override
    public String toString() {
        return mode + " " + cipherSuite + " peer=" + peerCertificate + " encrypted=" + encrypted;
    }
}
