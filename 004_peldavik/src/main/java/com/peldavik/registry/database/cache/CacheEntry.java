/*
 * Pairs a cached certificate subject, which may be null, with the time it was stored so callers
 * can judge its age.
 */
package com.peldavik.registry.database.cache;

import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;

class CacheEntry {
    CERTIFICATE$CertificateSubject subject;
    long cachedAt;

    CacheEntry(long cachedAt, CERTIFICATE$CertificateSubject subject) {
        this.cachedAt = cachedAt;
        this.subject = subject;
    }
}
