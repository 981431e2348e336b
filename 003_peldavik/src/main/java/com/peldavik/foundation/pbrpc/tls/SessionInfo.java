package com.peldavik.foundation.pbrpc.tls;

/**
 * Security state of one connection, as shown on status pages.
 */
public class SessionInfo {
    public final EncryptionMode mode;
    /** Whether application data is encrypted. */
    public final boolean encrypted;
    /** Cipher and peer certificate, as the connection pages show them. */
    public final Tls tls;

    public static class Tls {
        /** Negotiated cipher suite and protocol. */
        public final String cipher;
        /** Description of the peer's certificate chain, "NONE" without one. */
        public final String peerCertificate;

        Tls(String cipher, String peerCertificate) {
            this.cipher = cipher;
            this.peerCertificate = peerCertificate;
        }
    }

    public SessionInfo(EncryptionMode mode, String cipherSuite, String peerCertificate, boolean encrypted) {
        this.mode = mode;
        this.encrypted = encrypted;
        this.tls = new Tls(cipherSuite, peerCertificate);
    }

    @Override
    public String toString() {
        return mode + " " + tls.cipher + " peer=" + tls.peerCertificate + " encrypted=" + encrypted;
    }
}
