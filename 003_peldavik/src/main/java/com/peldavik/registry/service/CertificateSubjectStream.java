/*
 * Builds the messages of a certificate subscription stream on top of CredentialResponseStream.
 * getFullMessage lists every certificate from the CertificateClient that has a record.
 * getUpdateMessage turns one CertificateUpdate into a message with one record. Both leave the
 * record's shape to the owning CertificateStreamService, so full messages and update messages look
 * alike.
 */
package com.peldavik.registry.service;

import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponse$Builder;
import com.peldavik.registry.database.dao.CertificateClient;

import java.util.List;

/**
 * The certificate records subscribers get: all of them first, then each changed one. A removed
 * certificate is sent as a record with its fingerprint only.
 */
class CertificateSubjectStream extends CredentialResponseStream {
    final CertificateStreamService owner;
    final CertificateClient certificates;

    CertificateSubjectStream(CertificateStreamService owner, CERTIFICATE$StreamCertificateSubjectResponse empty,
            CertificateClient certificates) {
        super(empty);
        this.owner = owner;
        this.certificates = certificates;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Message getFullMessage() {
        CERTIFICATE$StreamCertificateSubjectResponse$Builder response = CERTIFICATE$StreamCertificateSubjectResponse.newBuilder();
        // Certificates without a record are left out of the snapshot rather than sent as empty
        // entries.
        for (CERTIFICATE$Certificate certificate : (List<CERTIFICATE$Certificate>) certificates.listCertificates()) {
            if (certificate.hasRecord()) {
                owner.addCertificateRecord(response, certificate);
            }
        }
        return response.build();
    }

    @Override
    public Message getUpdateMessage(Object update) {
        // The update must be a CertificateUpdate; any other object fails this cast with a
        // ClassCastException. A null certificate marks a removal: the subject bytes are decoded as
        // UTF-8 and become the record's fingerprint.
        CertificateUpdate change = (CertificateUpdate) update;
        CERTIFICATE$StreamCertificateSubjectResponse$Builder response = CERTIFICATE$StreamCertificateSubjectResponse.newBuilder();
        if (change.certificate == null) {
            response.addCertificateRecord(CERTIFICATE$CertificateRecord.newBuilder()
                    .setFingerprint(change.subject.toStringUtf8()));
        } else {
            owner.addCertificateRecord(response, change.certificate);
        }
        return response.build();
    }
}
