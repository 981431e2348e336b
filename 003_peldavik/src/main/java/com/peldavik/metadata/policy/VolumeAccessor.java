package com.peldavik.metadata.policy;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.VolumeMetadataStore;

/** The volume facts a policy evaluation may look at (null store: evaluation without a volume). */
public class VolumeAccessor {

    private final VolumeMetadataStore store;

    public VolumeAccessor(VolumeMetadataStore store) {
        this.store = store;
    }

    public boolean hasVolume() {
        return store != null;
    }

    public ByteString getVolumeUuid() {
        return store == null ? ByteString.EMPTY : store.getTenantId();
    }

    public ByteString getVolumeName() {
        return store == null ? ByteString.EMPTY : store.getVolumeNameBytes();
    }
}
