/*
 * Checks that CachingSubjectResolver asks its CertificateClient once per fingerprint and answers a
 * repeated lookup from its cache. The client is a dynamic proxy that counts calls and fails on any
 * method other than getCertificate.
 */
package com.peldavik.registry.database.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.registry.database.dao.CertificateClient;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/** Subjects are fetched once and then served from the cache. */
class CachingSubjectResolverTest {

    @Test
    void repeatedLookupIsServedFromTheCache() {
        AtomicInteger fetches = new AtomicInteger();
        CERTIFICATE$Certificate certificate = CERTIFICATE$Certificate.newBuilder()
                .setRecord(CERTIFICATE$CertificateRecord.newBuilder()
                        .setSubject(CERTIFICATE$CertificateSubject.getDefaultInstance()))
                .build();
        // Every call on a java.lang.reflect.Proxy, including toString, equals and hashCode, goes
        // through this handler, so the resolver may call nothing on the client but getCertificate.
        CertificateClient client = (CertificateClient) Proxy.newProxyInstance(
                CertificateClient.class.getClassLoader(), new Class<?>[] {CertificateClient.class},
                (proxy, method, args) -> {
                    assertEquals("getCertificate", method.getName());
                    fetches.incrementAndGet();
                    return certificate;
                });
        CachingSubjectResolver resolver = new CachingSubjectResolver(client);
        ByteString fingerprint = ByteString.copyFromUtf8("ab:cd");

        // The resolver returns the subject from the certificate's record; the second call with the
        // same fingerprint must not fetch again, so the count stays at 1.
        assertEquals(certificate.getRecord().getSubject(), resolver.getSubject(fingerprint));
        assertEquals(certificate.getRecord().getSubject(), resolver.getSubject(fingerprint));
        assertEquals(1, fetches.get());
    }
}
