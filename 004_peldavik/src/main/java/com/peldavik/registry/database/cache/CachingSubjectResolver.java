/*
 * Resolves a certificate fingerprint to its subject through an LruMap, sized by a configurable
 * constant, that sits in front of a CertificateClient. A lookup returns the cached subject while
 * the entry is no older than the configured TTL. Otherwise it fetches the certificate, stores the
 * result with the lookup time and returns it. Certificates without a subject, and fingerprints the
 * client reports as not found, are both cached as null, so repeated misses within the TTL make no
 * remote call. Other client errors propagate and leave the map unchanged.
 */
package com.peldavik.registry.database.cache;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.CertificateSubjectRepository;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.LruMap;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.dao.CertificateClient;
import lombok.SneakyThrows;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CachingSubjectResolver implements CertificateSubjectRepository {

    private static final TimeConstant subjectCacheTtl = new TimeConstant("registry.authorization.subjectCache.ttl", 60L, TimeUnit.SECONDS);
    private static final IntegerConstant subjectCacheSize = new IntegerConstant("registry.authorization.subjectCache.size", 1000);

    /**
     * Keyed by the raw fingerprint bytes; a present entry whose subject is null means the
     * certificate has no subject or was not found.
     */
    private final Map<ByteString, CacheEntry> subjects = new LruMap(subjectCacheSize.get());
    /**
     * Read once when the instance is built; with the default of 60 seconds this is 60000 ms.
     */
    private final long ttlInMs = subjectCacheTtl.getInMs();

    private final CertificateClient certificateClient;

    public CachingSubjectResolver(CertificateClient certificateClient) {
        this.certificateClient = certificateClient;
    }

    /**
     * SneakyThrows lets the checked Exception from getAndRenewCacheEntry pass through without
     * being declared on the interface method.
     */
    @Override
    @SneakyThrows
    public CERTIFICATE$CertificateSubject getSubject(ByteString fingerprint) {
        CacheEntry cacheEntry = subjects.get(fingerprint);
        // now is taken before any fetch and becomes the stored timestamp, so an entry's age counts
        // from the start of the lookup that filled it.
        long now = Clock.currentTimeMs();
        if (cacheEntry != null) {
            // The boundary is inclusive: for an entry cached at 1000 with a TTL of 60000, a lookup
            // at 61000 hits and a lookup at 61001 refetches.
            if (cacheEntry.cachedAt + ttlInMs >= now) {
                return cacheEntry.subject;
            }
        }
        try {
            return getAndRenewCacheEntry(fingerprint, now);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
                // unknown certificates are cached as having no subject
                subjects.put(fingerprint, new CacheEntry(now, null));
                return null;
            } else {
                // The map is left untouched, so an expired entry stays in place and the next call
                // tries the client again.
                throw e;
            }
        }
    }

    /**
     * Fetches the certificate and overwrites the map entry with the subject, or with null when the
     * record has none, stamped with the caller's time.
     */
    private CERTIFICATE$CertificateSubject getAndRenewCacheEntry(final ByteString fingerprint, long now)
            throws Exception {
        // The client takes the fingerprint as a UTF-8 string, not as raw bytes.
        CERTIFICATE$Certificate certificate = certificateClient.getCertificate(fingerprint.toStringUtf8());
        // This check runs only when assertions are enabled; the lines below rely on a non-null
        // certificate that has a record.
        assert certificate != null && certificate.hasRecord() : certificate;
        if (certificate.getRecord().hasSubject()) {
            subjects.put(fingerprint, new CacheEntry(now, certificate.getRecord().getSubject()));
        } else {
            subjects.put(fingerprint, new CacheEntry(now, null));
            return null;
        }

        return certificate.getRecord().getSubject();
    }
}
