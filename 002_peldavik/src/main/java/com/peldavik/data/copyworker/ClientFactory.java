package com.peldavik.data.copyworker;

import com.peldavik.client.JniClient;
import com.peldavik.foundation.SslEndpointType;
import com.peldavik.foundation.SslOptions;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;

import java.io.IOException;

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

    /**
     * A location with a CA plus either a PKCS12 bundle or a cert and key pair gets its own
     * client-server SSL options. Any other location uses the factory's options.
     */
    public JniClient createClient(String[] regs, COPYWORKER$CopyLocationPeldavik locationPeldavik) {
        SslOptions sslOptions = this.sslOptions;
        try {
            if (locationPeldavik.hasCertificateCa()) {
                // PKCS12 wins when a location carries both forms.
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
            // If the location's certificates fail to load, the client gets null SSL options, not
            // the factory's.
            sslOptions = null;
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
