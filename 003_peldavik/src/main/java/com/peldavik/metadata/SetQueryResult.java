package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;

import java.util.List;

/**
 * The placement of one file as checked against its volume's policies: its condition, the
 * segments whose replicas need correcting and what is needed to act on the file.
 */
public class SetQueryResult {
    final ByteString volumeUuid;
    final long fileId;
    final long fileSize;
    final long truncateEpoch;
    final MRCMANAGEMENT$Condition condition;
    final List<MRCMANAGEMENT$StorageFileCorrections> corrections;
    final FILEDATAMODEL$FileStorageDescriptor descriptor;

    public SetQueryResult(ByteString volumeUuid, long fileId, long fileSize, long truncateEpoch,
            MRCMANAGEMENT$Condition condition, List<MRCMANAGEMENT$StorageFileCorrections> corrections,
            FILEDATAMODEL$FileStorageDescriptor descriptor) {
        this.volumeUuid = volumeUuid;
        this.fileId = fileId;
        this.fileSize = fileSize;
        this.truncateEpoch = truncateEpoch;
        this.condition = condition;
        this.corrections = corrections;
        this.descriptor = descriptor;
    }

    public MRCMANAGEMENT$Condition getCondition() {
        return condition;
    }

    public long getFileId() {
        return fileId;
    }
}
