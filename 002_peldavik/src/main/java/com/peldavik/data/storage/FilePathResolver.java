package com.peldavik.data.storage;

import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;

/** Where the data and the metadata of a storage file are kept on a device. */
public interface FilePathResolver {
    String getDataPath(String fileId, FILEDATAMODEL$PersistentFormat format);

    String getMetadataPath(String fileId, FILEDATAMODEL$PersistentFormat format);
}
