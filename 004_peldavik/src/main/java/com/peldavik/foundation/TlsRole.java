package com.peldavik.foundation;

/**
 * Determines the role a particular TLS configuration will be applied to.
 */
public enum TlsRole {
    CLIENT,
    SERVER,
    CLIENT_SERVER // Both client and servers can accept the configuration.
}
