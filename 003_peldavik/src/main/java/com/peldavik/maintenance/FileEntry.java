package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$CorrectionErrorCode;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.task.throttle.KeyedItem;

import java.util.Collections;
import java.util.List;

/**
 * A file handed to a placement task (rebalance, EC repair): where it is stored and what its
 * placement check found.
 */
public interface FileEntry extends KeyedItem {
    /** The key of the file within its task, in the order the task processes files. */
    Comparable getId();

    Long getFileId();

    String getVolumeId();

    ByteString getVolumeIdBytes();

    String getGlobalFileId();

    long getFileSize();

    FILEDATAMODEL$FileLayout getFileLayout();

    FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor();

    /** The stripe of the file the task works on. */
    RebuildObjectSpec getStripe();

    MRCMANAGEMENT$Condition getPlacementCheck();

    /**
     * The placement the metadata service reported for the file (descriptor, condition, the
     * corrections its replicas need); a file whose placement is not checked refuses them.
     */
    default void setStorageDescriptor(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        throw new UnsupportedOperationException("placement of " + this + " is not checked");
    }

    /** Afterwards {@link #getPlacementCheck()} returns it. */
    default void setCondition(MRCMANAGEMENT$Condition condition) {
        throw new UnsupportedOperationException("placement of " + this + " is not checked");
    }

    default void setCorrection(MRCMANAGEMENT$CorrectionErrorCode code, List<MRCMANAGEMENT$ReplicaCorrection> corrections) {
        throw new UnsupportedOperationException("placement of " + this + " is not checked");
    }

    default List<MRCMANAGEMENT$ReplicaCorrection> getCorrections() {
        return Collections.emptyList();
    }

    @Override
    default Comparable getKey() {
        return getId();
    }
}
