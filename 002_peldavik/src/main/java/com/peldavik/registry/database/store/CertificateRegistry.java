/*
 * Keeps three key-value stores: certificate authorities by name, issued certificates by
 * fingerprint, and signing requests by numeric id written as a decimal string. Every public method
 * first calls checkInitialized, so the stores must be supplied through the constructor or
 * setStores before use; until then calls fail with a RETRY error. The CSR store also holds a
 * counter record under LAST_CSR_ID, which nextCsrId advances and listCsrs leaves out.
 * recordCertificateSeen updates a certificate's last-seen host and time inside a transaction, and
 * listCertificatesForHost later matches on that host.
 */
package com.peldavik.registry.database.store;

import com.google.common.base.Predicate;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$Certificate$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateRecord$Builder;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.net.HostNames;
import com.peldavik.registry.database.KeyValueStore;
import com.peldavik.registry.database.Transaction;
import lombok.SneakyThrows;

import java.util.List;

/**
 * Stores cluster certificates: CAs and issued certs + signing requests
 */
public class CertificateRegistry {
    /**
     * Key of the counter record in the CSR store; Long.toString never yields this key, so the
     * counter cannot collide with a stored request.
     */
    private final String lastCsrIdKey = "LAST_CSR_ID";
    /**
     * Null until stores are supplied; checkInitialized tests only this field, so the other two are
     * assumed set whenever this one is.
     */
    private KeyValueStore certificateStore = null;
    private KeyValueStore caStore = null;
    private KeyValueStore csrStore = null;

    public CertificateRegistry() {
    }

    public CertificateRegistry(KeyValueStore caStore,
                               KeyValueStore certificateStore,
                               KeyValueStore csrStore) {
        this.certificateStore = certificateStore;
        this.caStore = caStore;
        this.csrStore = csrStore;
    }

    /**
     * Late initialization path for the no-argument constructor; once it has run with a non-null
     * certificate store, checkInitialized stops throwing.
     */
    public void setStores(KeyValueStore caStore,
                          KeyValueStore certificateStore,
                          KeyValueStore csrStore) {
        this.certificateStore = certificateStore;
        this.caStore = caStore;
        this.csrStore = csrStore;
    }

    public void addCa(String caName,
                      CERTIFICATE$CertificateAuthority ca)
            throws ErrorResponseException {
        checkInitialized();
        // A null from get is taken as absence, so adding a name that already exists fails instead
        // of overwriting the stored CA.
        if (caStore.get(caName) == null) {
            caStore.put(caName, ca);
        } else {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "CA " + caName + " already exists");
        }
    }

    public void deleteCa(String caName) {
        checkInitialized();
        caStore.delete(caName);
    }

    public List listCas() {
        checkInitialized();

        return caStore.getAll();
    }

    public void addCertificate(String fingerprint, CERTIFICATE$Certificate certificate) {
        checkInitialized();

        certificateStore.put(fingerprint, certificate);
    }

    @SneakyThrows
    public CERTIFICATE$Certificate getCertificate(String fingerprint) {
        checkInitialized();

        CERTIFICATE$Certificate certificate = (CERTIFICATE$Certificate) certificateStore.get(fingerprint);

        if (certificate != null) {
            return certificate;
        } else {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                                             "Unknown certificate with fingerprint " + fingerprint);
        }
    }

    @SneakyThrows
    public void deleteCertificate(String fingerprint) {
        checkInitialized();

        // Unlike getCertificate, this method reports a missing fingerprint as
        // INTERNAL_SERVER_ERROR.
        if (certificateStore.get(fingerprint) != null) {
            certificateStore.delete(fingerprint);
        } else {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Unknown certificate");
        }
    }

    public List listCertificates() {
        checkInitialized();

        return certificateStore.getAll();
    }

    public void addCsr(long csrId, CERTIFICATE$CertificateSigningRequest csr) {
        checkInitialized();

        // Ids are stored under their decimal string, for example id 42 under key "42", which
        // matches the lookups in getCsr and deleteCsr.
        csrStore.put(Long.toString(csrId), csr);
    }

    public CERTIFICATE$CertificateSigningRequest getCsr(long csrId) throws ErrorResponseException {
        checkInitialized();

        CERTIFICATE$CertificateSigningRequest csr= (CERTIFICATE$CertificateSigningRequest) csrStore.get(Long.toString(csrId));
        if (csr != null) {
            return csr;
        } else {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "Unknown CSR id");
        }
    }

    public void deleteCsr(long csrId) throws ErrorResponseException {
        checkInitialized();

        if (csrStore.get(Long.toString(csrId)) != null) {
            csrStore.delete(Long.toString(csrId));
        } else {
            // A missing id is reported here with IO_ERROR, while getCsr reports it with
            // ENTITY_NOT_FOUND.
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "Unknown CSR id");
        }
    }

    public List listCsrs() {
        checkInitialized();

        // Records whose CSR id is -1, and the id counter record, are left out of the listing.
        final Object counterRecord = csrStore.get(lastCsrIdKey);
        // The counter is read once before the filter runs, and each stored value is compared with
        // it by equality.
        List records = csrStore.filter(new Predicate<CERTIFICATE$CertificateSigningRequest>() {
            @Override
            public boolean apply(CERTIFICATE$CertificateSigningRequest input) {
                return input.getCsrId() != -1 && !input.equals(counterRecord);
            }
        });

        return records;
    }

    /**
     * synchronized makes the read-increment-write sequence atomic among callers of this instance.
     * With no counter yet the first id is 1; if the counter holds 7, the next id is 8, and it is
     * written back before being returned. Ids start above 0, so they never equal the -1 that
     * listCsrs skips.
     */
    public synchronized long nextCsrId() {
        checkInitialized();

        long lastId;

        CERTIFICATE$CertificateSigningRequest lastCsr = (CERTIFICATE$CertificateSigningRequest) csrStore.get(lastCsrIdKey);
        if (lastCsr == null) {
            lastId = 1;
        } else {
            lastId = lastCsr.getCsrId() + 1;
        }
        csrStore.put(lastCsrIdKey,
                CERTIFICATE$CertificateSigningRequest.newBuilder().setCsrId(lastId).build());

        return lastId;
    }

    public void recordCertificateSeen(String fingerprint, String certificateSubject, String hostname) {
        checkInitialized();
        // try-with-resources closes the transaction even when a step throws; the update is
        // committed only after every field has been set.
        try (Transaction transaction = certificateStore.beginTransaction()) {
            CERTIFICATE$Certificate$Builder certificateBuilder;
            CERTIFICATE$Certificate foundCertificate = (CERTIFICATE$Certificate) certificateStore.getInTransaction(fingerprint, transaction);
            // An unknown fingerprint produces a new certificate that holds only the seen-record.
            if (foundCertificate != null) {
                certificateBuilder = foundCertificate.toBuilder();
            } else {
                certificateBuilder = CERTIFICATE$Certificate.newBuilder();
            }

            CERTIFICATE$CertificateRecord$Builder certificateRecordBuilder;
            // An existing record keeps its other fields; a new record gets the fingerprint as
            // well.
            if (certificateBuilder.hasRecord()) {
                certificateRecordBuilder = certificateBuilder.getRecord().toBuilder();
            } else {
                certificateRecordBuilder = CERTIFICATE$CertificateRecord.newBuilder();
                certificateRecordBuilder.setFingerprint(fingerprint);
            }
            certificateRecordBuilder.setLastSeenFromHost(hostname);
            // The last-seen time is stored in seconds, taken from the shared Clock.
            certificateRecordBuilder.setLastSeenTimestampSeconds(Clock.currentTimeSeconds());
            certificateRecordBuilder.setCertificateSubject(certificateSubject);
            certificateBuilder.setRecord(certificateRecordBuilder);
            certificateStore.putInTransaction(fingerprint, certificateBuilder.build(), transaction);
            transaction.commit();
        }
    }

    public List listCertificatesForHost(String hostname) {
        checkInitialized();

        // The name is canonicalized once, outside the predicate, so each stored certificate is
        // compared against both forms without recomputing it.
        String canonicalHost = HostNames.canonicalize(hostname);
        return certificateStore.filter(new Predicate<CERTIFICATE$Certificate>() {
            @Override
            public boolean apply(CERTIFICATE$Certificate input) {
                // Certificates never seen from any host have no record and are left out.
                if (!input.hasRecord()) {
                    return false;
                }

                CERTIFICATE$CertificateRecord record = input.getRecord();
                // Matches either the given or the canonicalized host name.
                return hostname.equals(record.getLastSeenFromHost())
                    || canonicalHost.equals(record.getLastSeenFromHost());
            }
        });
    }

    @SneakyThrows
    private void checkInitialized() {
        // Only the certificate store is checked, and the missing state is reported with the RETRY
        // error type.
        if (certificateStore == null) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "Certificate database not initialized yet");
        }
    }
}
