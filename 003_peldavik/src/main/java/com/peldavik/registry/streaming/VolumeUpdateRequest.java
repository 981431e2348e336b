/*
 * Deferred update for one changed volume, resolved into the message subscribers receive. A deleted
 * volume becomes one unfiltered message carrying only its uuid and the deleted flag. A live volume
 * becomes a FilteredMappingRequest that sends its name, uuid, tenant id and tenant name only to
 * subscribers whose predicate accepts it.
 */
package com.peldavik.registry.streaming;

import com.google.protobuf.ByteString;
import com.peldavik.common.stream.DeferredUpdate;
import com.peldavik.common.stream.StreamUpdate;
import com.peldavik.common.stream.UpdateResult;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeMappingsResponse;
import com.peldavik.proto.DIRVOLUMES$VolumeNameMapping;

class VolumeUpdateRequest extends DeferredUpdate {
    final String volumeId;
    final VolumeMappingService owner;

    VolumeUpdateRequest(VolumeMappingService owner, String id) {
        super(owner.mappingsRequest);
        this.owner = owner;
        this.volumeId = id;
    }

    @Override
    public StreamUpdate resolve() {
        DIRVOLUMES$RegisteredVolume v = this.owner.volumeLookup.findVolume(this.volumeId);
        // The id must name a known volume, since the result is used below without a null check.
        assert v != null : this.volumeId;
        if (v.getDeleted()) {
            return this.owner.mappingsRequest.encode(DIRVOLUMES$StreamVolumeMappingsResponse.newBuilder().addVolumeNameMapping(DIRVOLUMES$VolumeNameMapping.newBuilder().setUuidBytes(v.getUuidBytes()).setDeleted(true).build()).build());
        } else {
            ByteString tenantName = this.owner.tenantNames.getTenant(v.getTenantDomain()).getNameBytes();
            // An unknown tenant name makes resolve return this update itself, unresolved.
            if (tenantName == null) {
                assert false : v;
                return this;
            } else {
                // The identity and the prepared response are built once and shared by every
                // subscriber's evaluation.
                VolumeIdentity identity = new VolumeIdentity(this, v);
                UpdateResult matchedResponse = new UpdateResult(DIRVOLUMES$StreamVolumeMappingsResponse.newBuilder().addVolumeNameMapping(DIRVOLUMES$VolumeNameMapping.newBuilder().setNameBytes(v.getNameBytes()).setUuidBytes(v.getUuidBytes()).setTenantIdBytes(v.getTenantDomainBytes()).setTenantNameBytes(tenantName).build()).build());
                return new FilteredMappingRequest(this, this.owner.mappingsRequest, identity, matchedResponse);
            }
        }
    }
}
