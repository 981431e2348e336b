package com.peldavik.data;

import com.peldavik.foundation.SslOptions;

import java.io.IOException;

/** Gives the TLS options of the service's own certificate; null when the service has none. */
public interface SslOptionsProvider {

    SslOptions createSslOptions() throws IOException;
}
