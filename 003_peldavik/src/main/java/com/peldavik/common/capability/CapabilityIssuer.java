package com.peldavik.common.capability;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Builder;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;

import java.util.Collection;

/**
 * Issues capabilities with specified lifetime and access mode.
 */
public class CapabilityIssuer {

    static final long NEVER_EXPIRES = Long.MAX_VALUE;

    private final SharedSecretSource secretSource;
    private final long lifetimeMs;

    /**
     * Creates a capability issuer on top of a shared secret source.
     *
     * @param secretSource signing keys acquired from this source
     * @param lifetimeMs capability lifetime (after re-issuance)
     */
    public CapabilityIssuer(SharedSecretSource secretSource, long lifetimeMs) {
        this.secretSource = secretSource;
        this.lifetimeMs = lifetimeMs;
    }

    /**
     * @return a read-only capability signed with the current shared secret and
     * valid for lifetimeMs (see CapabilityIssuer constructor)
     */
    public FILEDATAMODEL$FileAccessCapability readOnly(ByteString fileId,
            Collection<? extends Long> deviceIds) {
        return issue(fileId, deviceIds, FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY);
    }

    /**
     * @return a read-write capability signed with the current shared secret and
     * valid for lifetimeMs (see CapabilityIssuer constructor)
     */
    public FILEDATAMODEL$FileAccessCapability readWrite(ByteString fileId,
            Collection<? extends Long> deviceIds) {
        return issue(fileId, deviceIds, FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE);
    }

    /**
     * @return a read-write-no-extend capability signed with the current shared secret
     * and valid for lifetimeMs (see CapabilityIssuer constructor).
     */
    public FILEDATAMODEL$FileAccessCapability readWriteNoExtend(ByteString fileId,
            Collection<? extends Long> deviceIds) {
        return issue(fileId, deviceIds, FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND);
    }

    private FILEDATAMODEL$FileAccessCapability issue(ByteString fileId,
            Collection<? extends Long> deviceIds,
            FILEDATAMODEL$FileAccessCapability$Mode accessMode) {
        return sign(FILEDATAMODEL$FileAccessCapability.newBuilder()
                .setGlobalFileIdBytes(fileId)
                .setAccessMode(accessMode)
                .addAllAllowedDeviceId(deviceIds));
    }

    public FILEDATAMODEL$FileAccessCapability readWriteNonExpiring(ByteString fileId,
            Collection<? extends Long> deviceIds) {
        SignedCapability issued =
                new SignedCapability(secretSource, FILEDATAMODEL$FileAccessCapability.newBuilder()
                        .setGlobalFileIdBytes(fileId)
                        .setAccessMode(FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE)
                        .addAllAllowedDeviceId(deviceIds)
                        .setGlobalExpirationTimestampMs(NEVER_EXPIRES)
                        .build());
        return issued.allSecrets();
    }

    public FILEDATAMODEL$FileAccessCapability withoutExpiry(FILEDATAMODEL$FileAccessCapability capability) {
        return new SignedCapability(secretSource, capability.toBuilder()
                .setGlobalExpirationTimestampMs(CapabilityIssuer.NEVER_EXPIRES)
                .build()).allSecrets();
    }

    /**
     * Renews a capability, giving it a new estimated expiry timestamp and re-signing it.
     *
     * @return a new instance of capability
     */
    public FILEDATAMODEL$FileAccessCapability renew(FILEDATAMODEL$FileAccessCapability capability) {
        SignedCapability issued =
                new SignedCapability(secretSource, withLifetime(capability.toBuilder()));
        return issued.allSecrets();
    }

    /**
     * Replaces the list of devices allowed to access the file associated with this capability.
     */
    public FILEDATAMODEL$FileAccessCapability withDeviceIds(
            FILEDATAMODEL$FileAccessCapability capability, Collection<? extends Long> deviceIds) {
        SignedCapability resigned = new SignedCapability(
                secretSource, withLifetime(capability.toBuilder()
                        .clearAllowedDeviceId()
                        .addAllAllowedDeviceId(deviceIds)));
        return resigned.allSecrets();
    }

    /**
     * Replaces the file id of this capability.
     */
    public FILEDATAMODEL$FileAccessCapability withFileId(
            FILEDATAMODEL$FileAccessCapability capability,
            ByteString fileId) {
        SignedCapability resigned = new SignedCapability(secretSource, withLifetime(
                capability.toBuilder()
                        .setGlobalFileIdBytes(fileId)));
        return resigned.allSecrets();
    }

    private FILEDATAMODEL$FileAccessCapability sign(FILEDATAMODEL$FileAccessCapability$Builder c) {
        SignedCapability issued = new SignedCapability(secretSource, withLifetime(c));
        return issued.allSecrets();
    }

    private FILEDATAMODEL$FileAccessCapability withLifetime(
            FILEDATAMODEL$FileAccessCapability$Builder issued) {
        return issued.setGlobalExpirationTimestampMs(TimeSync.getMicros() + lifetimeMs).build();
    }
}
