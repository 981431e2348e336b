package com.peldavik.metadata.attributes;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.replication.database.DatabaseChange;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the volumes of a device as their initialization ends (primary here, primary elsewhere,
 * or failed); the per-device gauge of volumes still to initialize goes down with each, and the
 * end of the device's initialization is logged with its duration.
 */
class VolumeInitializationCallback extends ResultHandler<Boolean, Object> {

    final VolumeManager owner;
    final long deviceId;
    final long startMillis;
    final DatabaseChange databases;
    private final AtomicInteger remaining;
    private final AtomicInteger failed = new AtomicInteger();

    VolumeInitializationCallback(VolumeManager owner, long deviceId, int expected, long startMillis,
            DatabaseChange databases) {
        this.owner = owner;
        this.deviceId = deviceId;
        this.startMillis = startMillis;
        this.databases = databases;
        this.remaining = new AtomicInteger(expected);
    }

    @Override
    public void onSuccess(Boolean primaryElsewhere) {
        done();
    }

    @Override
    public void onFailure(Object error) {
        failed.incrementAndGet();
        done();
    }

    private void done() {
        int left = remaining.decrementAndGet();
        VolumeManager.volumesToInitializeMetric.set("device-id=" + deviceId, left);
        if (left == 0) {
            Logging.logMessage(Logging.LEVEL_INFO, owner, "(d:%d) init: volume initialization complete after %d ms (%d failed)",
                    deviceId, System.currentTimeMillis() - startMillis, failed.get());
        }
    }
}
