/*
 * A stored file on the separate-CRC on-disk base that fixes its read-only mode at construction. It
 * builds its FileVersionInfo once from the same layout parameters the base receives. open() and
 * getFileInfo() answer from these two fields.
 */
package com.peldavik.data.storage;

import com.peldavik.bridge.DirectIoFile;
import com.peldavik.data.ondisk.FileOnDiskSeparateCrc;
import com.peldavik.data.ondisk.LogicalSizeMismatchException;
import com.peldavik.data.ondisk.MetadataFile;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Builder;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$DeviceClass;
import com.peldavik.proto.Storage$FileVersionMetadata$CrcType;

import java.io.IOException;

/**
 * A stored file of the object store: its data file with the block metadata in front of each
 * object, opened read-only or for writing as asked for when it was created.
 */
public class DiskObjectFile extends FileOnDiskSeparateCrc implements ObjectFile {
    private final FileVersionInfo info;
    private final boolean readOnly;

    public DiskObjectFile(MetadataFile metadataFile, DirectIoFile dataFile, String metadataPath,
            int objectSize, int blockSize, Storage$FileVersionMetadata$CrcType crcType,
            FILEDATAMODEL$OnDiskFormat$Extensions extensions, GlobalTypes$DeviceClass deviceClass,
            String[] metricTags, String deviceId, boolean readOnly, long dataOffset) {
        super(metadataFile, dataFile, metadataPath, objectSize, blockSize, crcType, extensions,
                deviceClass, metricTags, deviceId, false, dataOffset);
        this.readOnly = readOnly;
        // The persistent format follows dataOffset. An offset of 0 gives V1, and any other offset
        // (4096, for example) gives V2_METADATA_HEADER_4K.
        FILEDATAMODEL$OnDiskFormat$Builder format = FILEDATAMODEL$OnDiskFormat.newBuilder()
                .setObjectSizeBytes(objectSize).setBlockSizeBytes(blockSize).setExtensions(extensions)
                .setPersistentFormat(dataOffset == 0 ? FILEDATAMODEL$PersistentFormat.V1_METADATA_FILE
                        : FILEDATAMODEL$PersistentFormat.V2_METADATA_HEADER_4K);
        // Only CRC_32_ISCSI sets a CRC method; for any other CRC type the method stays unset on
        // the builder.
        if (crcType == Storage$FileVersionMetadata$CrcType.CRC_32_ISCSI) {
            format.setCrcMethod(com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$CrcMethod.CRC_32_ISCSI);
        }
        this.info = new FileVersionInfo(new ObjectRange(format.build()), readOnly);
    }

    @Override
    public long open() throws LogicalSizeMismatchException, ErrorResponseException, IOException {
        // Opens in the mode passed to the constructor, so callers cannot choose the mode here.
        return open(readOnly);
    }

    @Override
    public FileVersionInfo getFileInfo() {
        // Returns the same instance on every call.
        return info;
    }
}
