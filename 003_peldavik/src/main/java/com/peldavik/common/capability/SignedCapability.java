package com.peldavik.common.capability;

import com.google.protobuf.ByteString;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * A capability signed with a secret key.
 */
public class SignedCapability {

    private static final Counter2 invalidSignatureMetric = new Counter2(
            "/capability/invalid_signature_error", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of invalid capability signatures detected by the service.");
    private static final Counter2 missingSignatureMetric = new Counter2(
            "/capability/no_signature_error", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of capabilities without signatures detected by the service.");
    private static final Counter2 expiredMetric = new Counter2("/capability/expired",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of expired capabilities encountered by the service.");
    private final SharedSecretSource secretSource;
    private final FILEDATAMODEL$FileAccessCapability capability;

    public SignedCapability(SharedSecretSource secretSource,
            FILEDATAMODEL$FileAccessCapability capability) {
        assert capability != null;
        assert secretSource != null;
        this.secretSource = secretSource;
        this.capability = capability;
    }

    /**
     * @return true if the signature is valid using any of the keys acquired from the source
     * specified at the construction time.
     */
    public boolean hasValidSignature() {
        if (!capability.hasSignature()) {
            missingSignatureMetric.increment();
            return false;
        }
        byte[] signature = capability.getSignature().toByteArray();
        for (SharedSecret secret : secretSource.allSecrets()) {
            if (MessageDigest.isEqual(signWith(secret), signature)) {
                return true;
            }
        }
        invalidSignatureMetric.increment();
        return false;
    }

    /**
     * @param nowMs timestamp against which expiry will be checked
     *
     * @return true if the expiry timestamp is not after nowMs.
     */
    public boolean isExpired(long nowMs) {
        if (capability.getGlobalExpirationTimestampMs() <= nowMs) {
            expiredMetric.increment();
            return true;
        }
        return false;
    }

    /**
     * @return true only if the device id is mentioned in the capability.
     */
    public boolean allowsDevice(long deviceId) {
        return capability.getAllowedDeviceIdList().contains(deviceId);
    }

    /**
     * @return true if this capability will expire (which is the case unless it was created by
     * {@link CapabilityIssuer#readWriteNonExpiring readWriteNonExpiring},
     * see {@link CapabilityIssuer#NEVER_EXPIRES}).
     */
    public boolean hasExpiry() {
        return capability.getGlobalExpirationTimestampMs() != CapabilityIssuer.NEVER_EXPIRES;
    }

    /**
     * @return the capability signed with the current secret of the source.
     */
    public FILEDATAMODEL$FileAccessCapability allSecrets() {
        return computeSignature();
    }

    /**
     * Compares two signed capabilities. The signed capabilities must have been issued with the same
     * key for the method to work.
     *
     * @return true only if the given object and this object represent the same signed capability.
     */
    @Override
    public boolean equals(Object other) {
        assert capability.hasSignature();
        if (other instanceof SignedCapability) {
            return Arrays.equals(((SignedCapability) other).capability.getSignature().toByteArray(),
                    capability.getSignature().toByteArray());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        assert capability.hasSignature();
        return capability.getSignature().hashCode();
    }

    private final FILEDATAMODEL$FileAccessCapability computeSignature() {
        return capability.toBuilder()
                .clearSignature()
                .setSignature(ByteString.copyFrom(signWith(secretSource.currentSecret())))
                .build();
    }

    private final byte[] signWith(SharedSecret secret) {
        return secret.digest(capability.toBuilder().clearSignature().build().toByteArray());
    }
}
