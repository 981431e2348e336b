package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL$FileLayout;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.task.throttle.KeyedItem;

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

    @Override
    default Comparable getKey() {
        return getId();
    }
}
