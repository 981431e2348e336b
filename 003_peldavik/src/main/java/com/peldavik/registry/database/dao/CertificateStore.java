package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.store.CertificateRegistry;
import com.peldavik.registry.streaming.VolumeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The certificate tables of the registry database, served through the certificate registry.
 */
public class CertificateStore extends CertificateRegistry implements CertificateClient {
    /** Told when certificates change, since the volumes a client may see depend on them. */
    private final List<VolumeListener> listeners = new CopyOnWriteArrayList<>();

    public CertificateStore(Table caTable, Table certificateTable, Table csrTable) {
        super(caTable, certificateTable, csrTable);
    }

    /** The listener is told of each change of a certificate as the end of a volume batch. */
    public void addListener(VolumeListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (VolumeListener listener : listeners) {
            listener.onVolumeBatchEnd();
        }
    }

    @Override
    public void putCa(String caName, CERTIFICATE$CertificateAuthority ca) throws ErrorResponseException {
        addCa(caName, ca);
    }

    @Override
    public void putCertificate(String fingerprint, CERTIFICATE$Certificate certificate) {
        addCertificate(fingerprint, certificate);
        notifyListeners();
    }

    @Override
    public void deleteCertificate(String fingerprint) {
        super.deleteCertificate(fingerprint);
        notifyListeners();
    }

    @Override
    public void putCsr(long csrId, CERTIFICATE$CertificateSigningRequest csr) {
        addCsr(csrId, csr);
    }

    /** The registry runs one CA, so the revoked certificates all belong to it. */
    @Override
    @SuppressWarnings("unchecked")
    public List<CERTIFICATE$Certificate> listRevokedCertificates(String caName) {
        boolean knownCa = false;
        for (CERTIFICATE$CertificateAuthority ca : (List<CERTIFICATE$CertificateAuthority>) listCas()) {
            knownCa |= ca.getName().equals(caName);
        }
        if (!knownCa) {
            return Collections.emptyList();
        }
        List<CERTIFICATE$Certificate> revoked = new ArrayList<>();
        for (CERTIFICATE$Certificate certificate : (List<CERTIFICATE$Certificate>) listCertificates()) {
            if (certificate.hasCrlReason()) {
                revoked.add(certificate);
            }
        }
        return revoked;
    }

    @Override
    public void registerCertificate(String fingerprint, String certificateSubject, String hostname) {
        recordCertificateSeen(fingerprint, certificateSubject, hostname);
    }
}
