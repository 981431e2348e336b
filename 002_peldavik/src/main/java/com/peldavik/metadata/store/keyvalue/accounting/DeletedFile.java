package com.peldavik.metadata.store.keyvalue.accounting;

import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileMetadataRecord;

/**
 * A regular file whose last reference went with a deleted snapshot: its stored row, its metadata
 * and its dynamic metadata (layout), so that its data can be deleted on the data devices.
 */
public class DeletedFile {

    private final byte[] payload;
    private final FileMetadataRecord metadata;
    private final FileEntry dynamicMetadata;

    public DeletedFile(byte[] payload, FileMetadataRecord metadata, FileEntry dynamicMetadata) {
        this.payload = payload;
        this.metadata = metadata;
        this.dynamicMetadata = dynamicMetadata;
    }

    public byte[] getPayload() {
        return payload;
    }

    public FileMetadataRecord getMetadata() {
        return metadata;
    }

    public FileEntry getDynamicMetadata() {
        return dynamicMetadata;
    }

    public long getFileId() {
        return metadata.getId();
    }
}
