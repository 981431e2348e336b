package com.peldavik.maintenance;

import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.throttle.LocalRegistry;

/**
 * Loads the device list a device task works with (the rebalance task's candidate devices).
 */
public interface DeviceListLoader {

    /** Fetches the devices; the callback succeeds with null once getSnapshot() holds them. */
    void load(LocalRegistry statusLog, ResultHandler callback);

    /** The devices of the last successful load. */
    DeviceRegistry getSnapshot();
}
