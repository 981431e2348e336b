/*
 * Keeps an in-memory map from certificate fingerprint to subject, fed by a subscription stream
 * from the certificate service through the StreamSubscription base class. start() opens the stream
 * with a per-host stream id. The base class then sends requests through sendRequest and delivers
 * each response to applyResponse, which upserts or deletes records by fingerprint. getSubject
 * refuses lookups with a retryable error until the first response has been applied. The map is
 * concurrent, so lookups can run while stream updates arrive.
 */
package com.peldavik.common.access;

import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.CERTIFICATE$CertificateRecord;
import com.peldavik.proto.CERTIFICATE$CertificateSubject;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE$StreamCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.RpcChecks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Receives certificate subjects from the certificate service and provides
 * lookup by fingerprint.
 */
public class CertificateSubjectCache
        extends StreamSubscription
        implements CertificateSubjectRepository {
    /**
     * The metrics are static, so every instance in the process adds to the same counters and
     * gauges.
     */
    private static final Metric lookupCounter = new Metric(
        "/rpc_server/certificate_subject_repository/lookups",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total certificate fingerprint lookups");
    private static final Gauge initializedGauge = new Gauge(
        "/rpc_server/certificate_subject_repository/initialized",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Indicates if the cache has been intialized properly");
    /**
     * Moves only when a fingerprint is actually added or removed, so it tracks the number of keys
     * in the map.
     */
    private static final Gauge certificateCountGauge = new Gauge(
        "/rpc_server/certificate_subject_repository/certificate_count",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Number of certificate fingerprints on record");

    private final String streamId;
    private final CERTIFICATEServiceClient client;
    private final Map<ByteString, CERTIFICATE$CertificateSubject> subjectsByFingerprint;
    /**
     * Written once by the stream update path and read by lookup threads; volatile makes the flip
     * visible without locking.
     */
    private volatile boolean isInitialized;

    public CertificateSubjectCache(String host, ScheduledExecutorService executor, CERTIFICATEServiceClient registryClient) {
        super("certificate subjects", host,
            CERTIFICATE$StreamCertificateSubjectResponse.getDefaultInstance(), executor);
        streamId = "certificate#" + host;
        this.client = registryClient;
        subjectsByFingerprint = Maps.newConcurrentMap();
    }

    @Override
    public CERTIFICATE$CertificateSubject getSubject(ByteString certificateFingerprint)
            throws ErrorResponseException {
        // Every call is counted, including lookups refused before initialization.
        lookupCounter.increment();
        if (isInitialized) {
            // After initialization an unknown fingerprint yields null, not an error.
            return subjectsByFingerprint.get(certificateFingerprint);
        }
        throw new ErrorResponseException(
                RpcChecks.error("Certificate repository not initialized yet, retry"));
    }

    @Override
    protected String describe() {
        return client.toString();
    }

    protected void streamSubjects(CERTIFICATE$StreamCertificateSubjectRequest request,
            RpcControl options) {
        client.streamCertificateSubject(request, options);
    }

    protected void applyResponse(CERTIFICATE$StreamCertificateSubjectResponse response, boolean isFull) {
        // Records are applied in list order, so a later record for the same fingerprint overrides
        // an earlier one in the same response.
        for (CERTIFICATE$CertificateRecord record : response.getCertificateRecordList()) {
            if (!record.hasSubject()) {
                // The gauge drops only if a mapping existed, so deleting an unknown fingerprint
                // leaves the count unchanged.
                if (subjectsByFingerprint.remove(record.getFingerprintBytes()) != null) {
                    certificateCountGauge.decrement();
                }
            } else {
                // put returns the previous subject, so replacing an existing fingerprint's subject
                // adds 1 to the gauge only for a new key: two records for f1 give 1, not 2.
                if (subjectsByFingerprint.put(
                        record.getFingerprintBytes(), record.getSubject()) == null) {
                    certificateCountGauge.increment();
                }

            }
        }

        // Initialization is marked after the records are applied, so a lookup that sees the flag
        // also sees the first batch.
        if (!isInitialized) {
            isInitialized = true;
            initializedGauge.increment();
        }
    }

    /**
     * getSubject keeps failing until this has run and a response has arrived.
     */
    public void start() {
        startStream(CERTIFICATE$StreamCertificateSubjectRequest.newBuilder()
                .setStreamId(streamId)
                .build());
    }

    @Override
    protected void sendRequest(Message request, RpcControl options) {
        // Bridges the base class's generic Message to the typed request; any other message type
        // fails the cast with ClassCastException.
        streamSubjects((CERTIFICATE$StreamCertificateSubjectRequest) request, options);
    }

    @Override
    protected void applyResponse(Message response, boolean isFullUpdate) {
        applyResponse((CERTIFICATE$StreamCertificateSubjectResponse) response, isFullUpdate);
    }
}
