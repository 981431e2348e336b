package com.peldavik.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The CA certificates this host trusts: those of the JVM's default trust store plus the ones read
 * from the configured CA file. They are added to a service's trust store.
 */
class HostTrustManager {

    private final List<X509Certificate> caCertificates = new ArrayList<>();

    HostTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    caCertificates.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            ErrorReporter.report(e);
        }
    }

    /** Adds the PEM or DER certificates of the stream to the trusted CAs. */
    void readCaCertificates(InputStream in) throws IOException {
        try {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                caCertificates.add((X509Certificate) c);
            }
        } catch (CertificateException e) {
            throw new IOException("Could not read CA certificates: " + e.getMessage(), e);
        }
    }

    /** Adds every trusted CA of this host to the trust store. */
    void addHostCertificates(KeyStore trustStore) throws KeyStoreException {
        for (X509Certificate ca : caCertificates) {
            add(trustStore, ca);
        }
    }

    /**
     * Adds the CAs of the host's own certificate chain to the trust store: the CA certificates in
     * the chain and the trusted CAs that issued a certificate of the chain. The chain may be null.
     */
    void addChainCertificates(X509Certificate[] chain, KeyStore trustStore) throws KeyStoreException {
        if (chain == null) {
            return;
        }
        for (X509Certificate cert : chain) {
            if (cert.getBasicConstraints() >= 0) {
                add(trustStore, cert);
            }
            for (X509Certificate ca : caCertificates) {
                if (ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    add(trustStore, ca);
                }
            }
        }
    }

    private static void add(KeyStore trustStore, X509Certificate cert) throws KeyStoreException {
        if (trustStore.getCertificateAlias(cert) == null) {
            trustStore.setCertificateEntry("host-ca-" + trustStore.size(), cert);
        }
    }
}
