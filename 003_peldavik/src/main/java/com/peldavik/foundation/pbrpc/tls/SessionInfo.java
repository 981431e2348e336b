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
    /** Cipher and peer certificate as the connection pages show them. */
    public final Tls tls;

    public static class Tls {
        public final String cipher;
        public final String peerCertificate;

        Tls(String cipher, String peerCertificate) {
            this.cipher = cipher;
            this.peerCertificate = peerCertificate;
        }
    }

    public SessionInfo(EncryptionMode mode, String cipherSuite, String peerCertificate, boolean encrypted) {
        this.mode = mode;
        this.cipherSuite = cipherSuite;
        this.peerCertificate = peerCertificate;
        this.encrypted = encrypted;
        this.tls = new Tls(cipherSuite, peerCertificate);
    }

    @Override
    public String toString() {
        return mode + " " + cipherSuite + " peer=" + peerCertificate + " encrypted=" + encrypted;
    }
}
