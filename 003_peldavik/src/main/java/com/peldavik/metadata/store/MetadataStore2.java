package com.peldavik.metadata.store;

import com.google.common.primitives.Longs;

/** A metadata store whose metadata id (the version of its metadata) is persisted with each update. */
public interface MetadataStore2 {

    /** Takes the new metadata id (in memory; it is persisted by the caller). */
    void updateMetadataId(long metadataId);

    /** The stored form of a metadata id: 8 bytes, big-endian. */
    static byte[] encodeMetadataId(long metadataId) {
        return Longs.toByteArray(metadataId);
    }
}
