/*
 * Holds one cached subject and the TimeSync millisecond time it was fetched; SubjectCache adds its
 * TTL to this time to decide freshness.
 */
package com.peldavik.registry.database.cache;

import com.peldavik.proto.CERTIFICATE$CertificateSubject;

/**
 * Internal data for the subject per key cache.
 *
 */
class SubjectCacheEntry {
    final SubjectCache owner;
    /**
     * Null records a key that has no subject or no certificate.
     */
    CERTIFICATE$CertificateSubject subject;
    long fetchTime;

    SubjectCacheEntry(SubjectCache subjectCache, CERTIFICATE$CertificateSubject subject,
            long now) {
        this.owner = subjectCache;
        this.subject = subject;
        this.fetchTime = now;
    }
}
