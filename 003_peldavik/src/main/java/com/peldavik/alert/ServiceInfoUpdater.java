/*
 * Runnable wrapper that refreshes device and service information through the collector and logs
 * any Throwable, including Errors, as a warning instead of letting it leave run.
 */
package com.peldavik.alert;

import com.peldavik.foundation.logging.Logging;

class ServiceInfoUpdater implements Runnable {
    final DeviceInfoCollector updater;

    ServiceInfoUpdater(DeviceInfoCollector updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        try {
            updater.updateDeviceAndServiceInfo();
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_WARN, this, e, "Updating device and service information failed: %s", e);
        }
    }
}
