/*
 * Exposes one checked file's placement to the placement tasks by adapting a SetQueryResult to
 * PlacementFile. Most getters pass the result's fields straight through. The descriptor is held
 * separately, so setDescriptor replaces it here while the result keeps the one it was built with.
 * Retention data, epoch and cookie have fixed answers: false, 0 and an empty ByteString.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;

import java.util.List;

/**
 * A file whose placement was checked, as handed to the placement tasks.
 */
public class SetQueryResponse implements PlacementFile {
    private final SetQueryResult result;
    /**
     * Starts as the result's descriptor; after setDescriptor, getFileStorageDescriptor returns the
     * newer one.
     */
    private FILEDATAMODEL$FileStorageDescriptor descriptor;

    public SetQueryResponse(SetQueryResult result) {
        this.result = result;
        this.descriptor = result.descriptor;
    }

    @Override
    public ByteString getVolumeUuid() {
        return result.volumeUuid;
    }

    @Override
    public long getFileId() {
        return result.fileId;
    }

    @Override
    public long getFileSize() {
        return result.fileSize;
    }

    @Override
    public long getTruncateEpoch() {
        return result.truncateEpoch;
    }

    @Override
    public MRCMANAGEMENT$Condition getCondition() {
        return result.condition;
    }

    @Override
    public List<MRCMANAGEMENT$StorageFileCorrections> getCorrections() {
        return result.corrections;
    }

    @Override
    public FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor() {
        return descriptor;
    }

    @Override
    public void setDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public ByteString encodeDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        // Encodes the descriptor passed in, not the stored one, to its protobuf bytes.
        return descriptor.toByteString();
    }

    /** Retention-kept data is not tracked by the placement check. */
    @Override
    public boolean hasRetentionData() {
        return false;
    }

    /**
     * Epoch and cookie never vary with the result.
     */
    @Override
    public long getEpoch() {
        return 0;
    }

    @Override
    public ByteString getCookie() {
        return ByteString.EMPTY;
    }

    @Override
    public String toString() {
        // Shows the file id and the condition's own text, e.g. "file 42 (…)".
        return "file " + result.fileId + " (" + result.condition + ")";
    }
}
