package com.peldavik.foundation.pbrpc.tls;

/**
 * How a connection protects its traffic.
 */
public enum EncryptionMode {
    /** Plain TCP, no TLS. */
    NONE,
    /** TLS handshake; client and server agree whether the data is encrypted. */
    NEGOTIATE,
    /** TLS handshake for authentication only. */
    AUTHENTICATE
}
