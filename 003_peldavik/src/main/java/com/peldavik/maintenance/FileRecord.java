package com.peldavik.maintenance;

import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.task.throttle.KeyedItem;

/**
 * A file listed for deletion: its storage descriptor and size, keyed by its position in the
 * listing.
 */
public interface FileRecord extends KeyedItem {
    FILEDATAMODEL$FileStorageDescriptor getFileStorageDescriptor();

    long getFileSize();

}
