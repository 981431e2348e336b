/*
 * Caches the signing secrets fetched from the registry client and serves them through
 * SharedSecretSource. It keeps two views of one response: the raw registry entries, whose
 * best-before timestamps decide which secret signs, and the converted SharedSecret list used for
 * verification. A SharedSecretRenewer refreshes them on a fixed schedule, and callers refresh them
 * on demand when the cache is empty or holds no valid secret. The shared renewing flag, together
 * with wait/notifyAll on this object's monitor, lets only one fetch run at a time while other
 * callers wait for its outcome.
 */
package com.peldavik.common.capability;

import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretRequest;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse$HashFunction;
import com.peldavik.proto.SHAREDSECRET$GetSharedSecretResponse$SharedSecret;
import com.peldavik.proto.SHAREDSECRETServiceClient;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores signing keys retrieved from a registry service.
 */
public class SharedSecretStore implements SharedSecretSource {

    /**
     * Set after each successful renewal with the time read from TimeSync.
     */
    private static final Gauge renewTimeMetric =
            new Gauge("/shared_secret/renew", Metrics$MetricDescription$Unit.MILLISECONDS,
                    "Timestamp of the last successful shared secret renewal by this service.");
    /**
     * Counted both for an empty registry response and for an IOException during the fetch.
     */
    private static final Counter2 renewErrorMetric =
            new Counter2("/shared_secret/renew_error_count", Metrics$MetricDescription$Unit.NO_UNIT,
                    "Number of erroreneous attempts to update the shared secret list.");
    /**
     * Period between scheduled renewals and upper bound of the random initial delay.
     */
    private static final TimeConstant cacheExpiry =
            new TimeConstant("shared_secret.cache_expiry_time", 1L, TimeUnit.HOURS);

    private final SHAREDSECRETServiceClient registryClient;

    /**
     * True while a renewal is claimed or running. SharedSecretRenewer claims it with the same
     * compareAndSet, and renewSecrets always clears it in its finally block.
     */
    final AtomicBoolean renewing;

    /**
     * Replaced as a whole list on each successful renewal, so readers iterate it without taking
     * the lock.
     */
    private volatile List<SHAREDSECRET$GetSharedSecretResponse$SharedSecret> registrySecrets;
    private volatile ImmutableList<SharedSecret> sharedSecrets;

    public SharedSecretStore(SHAREDSECRETServiceClient registryClient,
            ScheduledExecutorService renewer) {
        this.registryClient = registryClient;

        this.registrySecrets = ImmutableList.of();
        // Starting empty makes the first currentSecret or allSecrets call fetch from the registry
        // through ensureLoaded.
        this.sharedSecrets = ImmutableList.of();
        this.renewing = new AtomicBoolean();

        // Runs last, after every field is assigned, so a renewer task that starts right away sees
        // a fully set up store.
        scheduleRenewals(renewer);
    }

    private void scheduleRenewals(ScheduledExecutorService renewer) {
        // jitter initial delay for a randomized renewal
        long initialDelayMs = ThreadLocalRandom.current().nextLong(cacheExpiry.getInMs());
        // With a fixed delay, each interval is measured from the end of the previous run, so slow
        // registry calls never overlap.
        renewer.scheduleWithFixedDelay(new SharedSecretRenewer(this), initialDelayMs,
                cacheExpiry.getInMs(), TimeUnit.MILLISECONDS);
    }

    /**
     * Loads secrets from the registry service, or waits for a renewal already running in
     * another thread.
     *
     * @throws ErrorResponseException if no secrets are available afterwards. The error should
     * cascade to services' clients until a retry succeeds.
     */
    @SneakyThrows
    private void ensureLoaded() {
        // Whoever wins the flag fetches. A loser blocks until the current holder clears the flag
        // and then checks the result.
        if (renewing.compareAndSet(false, true)) {
            renewSecrets();
        } else {
            awaitRenewal();
        }

        // A failed renewal leaves the previous lists in place, so this only throws when nothing
        // was ever loaded.
        if (sharedSecrets.isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY,
                    "Shared secrets could not be retrieved from the registry service.");
        }
    }

    /**
     * @see SharedSecretRenewer
     */
    final synchronized void renewSecrets() {
        try {
            // the calls below raise it without declaring it
            if (false) {
                throw (IOException) null;
            }
            SHAREDSECRET$GetSharedSecretResponse response = registryClient
                    .getSharedSecret(SHAREDSECRET$GetSharedSecretRequest.getDefaultInstance());
            // An empty answer leaves the cached secrets untouched instead of wiping them.
            if (response.getSharedSecretList().isEmpty()) {
                renewErrorMetric.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Empty list of shared secrets retrieved, please update the Registry Service to the"
                        + " most recent version.");
                return;
            }

            registrySecrets = response.getSharedSecretList();

            ImmutableList.Builder<SharedSecret> secretBuilder = ImmutableList.builder();
            for (SHAREDSECRET$GetSharedSecretResponse$SharedSecret secret : registrySecrets) {
                // An unknown hash function makes toHashFunction throw here; the finally block
                // still clears the flag and wakes waiters.
                secretBuilder.add(new SharedSecret(
                        secret.getSecret().toByteArray(), toHashFunction(secret.getHashFunction())));
            }
            sharedSecrets = secretBuilder.build();

            renewTimeMetric.set(TimeSync.getMicros());
        } catch (IOException e) {
            renewErrorMetric.increment();
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Shared secrets could not be updated, make sure the Registry Service is running and accessible"
                    + " to this service: %s", e);
        } finally {
            // Clearing the flag before notifyAll ensures that woken waiters in awaitRenewal leave
            // their loop.
            renewing.set(false);
            notifyAll();
        }
    }

    private synchronized void awaitRenewal() throws ErrorResponseException {
        try {
            // The loop guards against spurious wakeups, and wait releases the monitor that
            // renewSecrets needs.
            while (renewing.get()) {
                wait();
            }
        } catch (InterruptedException e) {
            // An interrupt is turned into an IO_ERROR response rather than a RETRY.
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, e);
        }
    }

    @Override
    @SneakyThrows
    public SharedSecret currentSecret() {
        // Tries the cache first and contacts the registry only when no entry is still valid, for
        // example when all of them have passed their best-before time.
        SHAREDSECRET$GetSharedSecretResponse$SharedSecret secret = pickValidSecret();
        if (secret == null) {
            ensureLoaded();
            secret = pickValidSecret();
            if (secret == null) {
                throw new ErrorResponseException(RPC$ErrorType.RETRY,
                        "No valid shared secrets could not be retrieved from the registry service.");
            }
        }
        // Builds a fresh SharedSecret on each call from the chosen registry entry.
        return new SharedSecret(secret.getSecret().toByteArray(),
                toHashFunction(secret.getHashFunction()));
    }

    /**
     * @return the secret with the earliest best-before timestamp that is still in the future,
     * or null if there is none
     */
    private SHAREDSECRET$GetSharedSecretResponse$SharedSecret pickValidSecret() {
        if (this.registrySecrets.isEmpty()) {
            return null;
        }

        long nowMicros = TimeSync.getMicros();
        SHAREDSECRET$GetSharedSecretResponse$SharedSecret best = null;
        long bestExpiry = Long.MAX_VALUE;
        for (SHAREDSECRET$GetSharedSecretResponse$SharedSecret secret : registrySecrets) {
            // Keeps the earliest best-before that is still in the future. With entries at 50, 100
            // and 200 and now at 80, 50 is skipped as past, 100 is taken, and 200 loses to 100.
            if (bestExpiry > secret.getGlobalBestBeforeTimestampMs()
                    && secret.getGlobalBestBeforeTimestampMs() > nowMicros) {
                best = secret;
                bestExpiry = secret.getGlobalBestBeforeTimestampMs();
            }
        }
        return best;
    }

    @Override
    public ImmutableList<SharedSecret> allSecrets() {
        // Once anything is loaded, the cached list is returned without a registry call; only the
        // renewer keeps it fresh.
        if (sharedSecrets.isEmpty()) {
            ensureLoaded();
        }
        return sharedSecrets;
    }

    /**
     * SHA2 maps to SHA-256; every other value throws UnsupportedOperationException.
     */
    static HashFunction toHashFunction(SHAREDSECRET$GetSharedSecretResponse$HashFunction function) {
        switch (function) {
            case SHA1:
                return Hashing.sha1();
            case SHA2:
                return Hashing.sha256();
            default:
                throw new UnsupportedOperationException("Unsupported hash function: " + function);
        }
    }
}
