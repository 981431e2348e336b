package com.peldavik.foundation;

import java.io.IOException;

/**
 * An {@link SslConfig} built from certificates that may not load: the constructors report a bad
 * certificate or key as IOException.
 */
public class SslOptions extends SslConfig {

    /** @param pkcs12 a PKCS#12 file name or base64 bundle */
    public SslOptions(String caCert, String pkcs12, SslEndpointType mode) throws IOException {
        super(caCert, pkcs12, mode);
    }

    public SslOptions(String caCert, String cert, String key, SslEndpointType mode) throws IOException {
        super(caCert, cert, key, mode);
    }
}
