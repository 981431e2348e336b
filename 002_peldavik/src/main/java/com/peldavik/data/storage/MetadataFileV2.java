package com.peldavik.data.storage;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.data.ondisk.MetadataFile;

/**
 * Metadata of the persistent formats V2 and V3: the file version metadata is kept in the header
 * in front of the data in the data file (headerSize bytes, where the data starts), the flease
 * metadata and object versions in the metadata file.
 */
public class MetadataFileV2 extends MetadataFile {
    private final DirectIoFile dataFile;
    private final long headerSize;

    public MetadataFileV2(DirectIoFile dataFile, long headerSize, String path) {
        super(path);
        this.dataFile = dataFile;
        this.headerSize = headerSize;
    }

    @Override
    protected DirectIoFile fileMetadataFile() {
        return dataFile;
    }

    public long getHeaderSize() {
        return headerSize;
    }
}
