/*
 * Builds the native RPC clients that the copy worker's client pool opens for each set of
 * registries. The constructor fixes the client name, service type, cache size, default SSL options
 * and remote configuration shared by every client. createClient then picks SSL options from the
 * location's certificates and starts a JniClient with them.
 */
package com.peldavik.data.copyworker;

import com.peldavik.client.JniClient;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.SslOptions;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.proto.RPC$POSIXErrno;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Factory for relevant disposable client parameters
 */
public class ClientFactory {
    private final String clientName;
    private final DIRTYPES$ServiceOrDeviceType serviceType;
    private final long maxCacheSize;
    private final SslOptions sslOptions;
    private final REMOTECONFIGURATION$RemoteClientConfiguration clientConfiguration;

    public ClientFactory(String clientName, DIRTYPES$ServiceOrDeviceType serviceType,
            long maxCacheSize, SslOptions sslOptions,
            REMOTECONFIGURATION$RemoteClientConfiguration clientConfiguration) {
        this.clientName = clientName;
        this.serviceType = serviceType;
        this.maxCacheSize = maxCacheSize;
        this.sslOptions = sslOptions;
        this.clientConfiguration = clientConfiguration;
    }

    @SneakyThrows
    public JniClient createClient(String[] regs, COPYWORKER$CopyLocationPeldavik locationPeldavik) {
        // Starts from the defaults given to the constructor, which may be null. They are kept
        // unless the location carries a CA plus either a PKCS#12 bundle or both a certificate and
        // a key. A CA alone, or a certificate without a key, falls back to the defaults.
        SslOptions sslOptions = this.sslOptions;
        try {
            if (locationPeldavik.hasCertificateCa()) {
                // A PKCS#12 bundle takes precedence over a separate certificate and key when both
                // are present.
                if (locationPeldavik.hasCertificatePkcs12()) {
                    sslOptions = new SslOptions(
                            locationPeldavik.getCertificateCa(),
                            locationPeldavik.getCertificatePkcs12(),
                            SslEndpointType.CLIENT_SERVER);
                } else if (locationPeldavik.hasCertificateCert()
                        && locationPeldavik.hasCertificateKey()) {
                    sslOptions = new SslOptions(
                            locationPeldavik.getCertificateCa(),
                            locationPeldavik.getCertificateCert(),
                            locationPeldavik.getCertificateKey(),
                            SslEndpointType.CLIENT_SERVER);
                }
            }
        } catch (IOException e) {
            // If the location's certificates fail to load, no client is built; the error is the
            // same DispatcherException a failed JniClient start gives.
            throw new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EIO,
                    "Failed to load certificates of copy location: " + e.getMessage());
        }
        return new JniClient(regs, sslOptions, clientName, serviceType,
                maxCacheSize,
                null,
                false,
                true,
                true,
                clientConfiguration);

    }
}
