/*
 * Picks which trust checks SslConfig runs: client, server, or both.
 */
package com.peldavik.foundation;

public enum SslEndpointType {
    CLIENT,
    SERVER,
    CLIENT_SERVER
};
