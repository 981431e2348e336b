package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;
import com.peldavik.task.throttle.KeyedItem;

import java.util.List;

/**
 * A file whose placement was verified by the metadata service: its condition, the corrections its
 * replicas need and what is needed to act on it.
 */
public interface PlacementFile extends KeyedItem {
    ByteString getVolumeUuid();

    long getFileId();

    long getFileSize();

    long getTruncateEpoch();

    MRCMANAGEMENT$Condition getCondition();

    List<MRCMANAGEMENT$StorageFileCorrections> getCorrections();

    FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor();

    /** Replaces the descriptor once corrections have been applied. */
    void setDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor);

    /** The descriptor in the form the metadata service accepts for a file size check. */
    ByteString encodeDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor);

    /** Whether the file is kept by a retention period; epoch and cookie identify the kept data. */
    boolean hasRetentionData();

    long getEpoch();

    ByteString getCookie();

    @Override
    default Comparable getKey() {
        return getFileId();
    }
}
