package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

/**
 * A file whose metadata was erased; its data is still on the storage devices. Without a storage
 * descriptor the file had no data.
 */
public interface ErasedFile {
    long getFileId();

    long getFileSize();

    FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor();
}
