package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;

/** The registered subjects of client certificates, by certificate fingerprint. */
public interface CertificateSubjectRepository {

    /** Null when no subject is on record; throws while the repository cannot answer yet. */
    CERTIFICATE$CertificateSubject getSubject(ByteString certificateFingerprint) throws ErrorResponseException;
}
