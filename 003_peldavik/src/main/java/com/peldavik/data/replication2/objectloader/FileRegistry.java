package com.peldavik.data.replication2.objectloader;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.objectloader.ObjectLoader;

/** The object loads registered for open files. */
public interface FileRegistry {
    /** The file is closed or failed: its object loads are dropped. */
    void release(CapabilityRequest request);

    /** The loader that backups fetch missing objects with. */
    ObjectLoader getObjectLoader();
}
