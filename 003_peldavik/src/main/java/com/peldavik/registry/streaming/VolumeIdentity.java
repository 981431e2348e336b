/*
 * Adapts a registered volume to TenantIdentity so that access predicates can judge it. The uuid
 * comes straight from the volume, and the tenant id comes from its tenant domain field.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;

class VolumeIdentity implements TenantIdentity {
    final DIRVOLUMES$RegisteredVolume volume;
    final VolumeUpdateRequest owner;

    VolumeIdentity(VolumeUpdateRequest owner, DIRVOLUMES$RegisteredVolume volume) {
        this.owner = owner;
        this.volume = volume;
    }

    @Override
    public ByteString getUuidBytes() {
        return this.volume.getUuidBytes();
    }

    @Override
    public ByteString getTenantIdBytes() {
        return this.volume.getTenantDomainBytes();
    }
}
