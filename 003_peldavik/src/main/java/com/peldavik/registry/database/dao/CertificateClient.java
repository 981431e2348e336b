package com.peldavik.registry.database.dao;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;

import java.util.List;

/**
 * The registry's certificate authorities, certificates and signing requests.
 */
public interface CertificateClient {
    void putCa(String caName, CERTIFICATE$CertificateAuthority ca) throws ErrorResponseException;

    void deleteCa(String caName);

    List<CERTIFICATE$CertificateAuthority> listCas();

    void putCertificate(String fingerprint, CERTIFICATE$Certificate certificate);

    /** @throws ErrorResponseException ENTITY_NOT_FOUND for an unknown fingerprint */
    CERTIFICATE$Certificate getCertificate(String fingerprint) throws ErrorResponseException;

    void deleteCertificate(String fingerprint);

    List listCertificates();

    /** The revoked certificates on the CA's revocation list. */
    List<CERTIFICATE$Certificate> listRevokedCertificates(String caName);

    void putCsr(long csrId, CERTIFICATE$CertificateSigningRequest csr);

    CERTIFICATE$CertificateSigningRequest getCsr(long csrId) throws ErrorResponseException;

    void deleteCsr(long csrId) throws ErrorResponseException;

    List listCsrs();

    long nextCsrId();

    /** Records that a client presented the certificate from the host. */
    void registerCertificate(String fingerprint, String certificateSubject, String hostname);
}
