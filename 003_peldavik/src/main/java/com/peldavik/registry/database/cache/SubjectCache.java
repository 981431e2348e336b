/*
 * Looks up the certificate subject for a key, serving it from an in-memory map while the stored
 * entry is younger than the configured TTL and otherwise fetching the certificate through
 * CertificateClient. Each fetch stores a SubjectCacheEntry stamped with the TimeSync time read
 * before the call, and later lookups compare that stamp plus ttlMillis against the current time.
 * Certificates without a subject and ENTITY_NOT_FOUND responses are stored as null entries, so
 * repeated misses within the TTL do not reach the client. Other errors propagate and leave the map
 * unchanged, including any stale entry.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.CertificateSubjectRepository;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LruMap;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.CertificateClient;
import lombok.SneakyThrows;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Caches per-subject information in a least-recently-used cache with a time-to-live.
 *
 */
public class SubjectCache implements CertificateSubjectRepository {
    private static final TimeConstant subjectCacheTtl = new TimeConstant(
            "registry.authorization.subjectCache.ttl",
            60L,
            TimeUnit.SECONDS);
    private static final IntegerConstant subjectCacheSize = new IntegerConstant(
            "registry.authorization.subjectCache.size",
            1000);

    private final Map<ByteString, SubjectCacheEntry> subjectCache =
            new LruMap(subjectCacheSize.get());
    /**
     * Resolved once per instance, so a 60-second TTL gives 60000 here.
     */
    private final long ttlMillis = subjectCacheTtl.getInMs();
    private final CertificateClient certificateClient;

    public SubjectCache(CertificateClient certificateClient) {
        this.certificateClient = certificateClient;
    }

    @Override
    @SneakyThrows
    public CERTIFICATE$CertificateSubject getSubject(ByteString subjectKey) {
        SubjectCacheEntry subject = subjectCache.get(subjectKey);

        // Read before the fetch, so an entry's age also counts the time the remote call took.
        long now = TimeSync.getMillis();
        if (subject != null) {
            // The bound is inclusive: an entry fetched at 1000 with a 60000 ms TTL is served
            // through 61000 and refetched from 61001. A cached null is returned as-is.
            if (subject.fetchTime + ttlMillis >= now) {
                return subject.subject;
            }
        }

        try {
            CERTIFICATE$Certificate certificate =
                    certificateClient.getCertificate(subjectKey.toStringUtf8());
            // The lines below need a non-null certificate with a record, and this assert checks
            // that only when assertions are enabled.
            assert certificate != null && certificate.hasRecord() : certificate;
            if (certificate.getRecord().hasSubject()) {
                subjectCache.put(
                        subjectKey,
                        new SubjectCacheEntry(
                                this, certificate.getRecord().getSubject(), now));
                return certificate.getRecord().getSubject();
            } else {
                subjectCache.put(subjectKey, new SubjectCacheEntry(this, null, now));
                return null;
            }
        } catch (ErrorResponseException ex) {
            if (ex.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
                subjectCache.put(subjectKey, new SubjectCacheEntry(this, null, now));
                return null;
            } else {
                throw ex;
            }
        }
    }
}
