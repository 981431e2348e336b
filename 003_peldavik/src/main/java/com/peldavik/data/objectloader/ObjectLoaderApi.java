package com.peldavik.data.objectloader;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.replication2.objectloader.FileRegistry;
import com.peldavik.data.replication2.objectloader.RepairDispatcher;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Loads missing or outdated objects of files from their other replicas onto the local devices.
 */
public interface ObjectLoaderApi extends FileRegistry, RepairDispatcher {
    /** Loads the given object versions (ascending by object number) of the file. */
    @Override
    void loadObjects(CapabilityRequest request, ResultHandler handler, ReplicationMode priority,
            ObjectVersionRef... versions);

    /** Drops the pending loads of the file. */
    void cancelFile(CapabilityRequest request);

    /** Loads of the file below the new version are no longer needed. */
    void updateVersion(CapabilityRequest request, long newTargetVersion);

    void addDevice(ConfigHelper device, DeviceConfig config, ResultHandler handler);

    void removeDevice(ConfigHelper device, ResultHandler handler);

    /** Registers the device's handle for writing loaded objects; null unregisters it. */
    void setDevice(long deviceId, DeviceHandle handle);

    void dumpStatus(ResultHandler handler);

    @Override
    default void release(CapabilityRequest request) {
        cancelFile(request);
    }

    @Override
    default ObjectLoader getObjectLoader() {
        return (ObjectLoader) this;
    }
}
