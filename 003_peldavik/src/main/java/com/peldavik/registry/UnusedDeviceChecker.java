/*
 * Periodically publishes one labeled gauge value per registry device: 1 if the device is in the
 * current replica set, 0 if not. Each run reads the replica set, filters the device table down to
 * devices with DIR_DEVICE content, clears the gauge, then sets one value per device. start
 * schedules the run with the configured interval; shutdown cancels it.
 */
package com.peldavik.registry;

import com.peldavik.constants.TimeConstant;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Scheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.LabeledGauge;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.ReplicationState;
import com.peldavik.registry.database.Table;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically reports for each registry device whether it is contained in the registry's current replica set.
 */
public class UnusedDeviceChecker implements Runnable {
    /**
     * Labels take the form "device-id=" followed by the decimal device id.
     */
    private static final LabeledGauge unusedDevicesMetric = new LabeledGauge("/registry/used_devices",
            Metrics$MetricDescription$Unit.NO_UNIT, "registry devices contained in the registry's current replica set");

    private static final TimeConstant checkInterval = new TimeConstant("registry.unused_device_check_interval",
            60, TimeUnit.SECONDS);

    private final ReplicationState database;
    private final ReplicaRequestFactory deviceHasher;
    private final Table deviceTable;
    private final Scheduler scheduler;
    private ScheduledFuture scheduledCheck;

    public UnusedDeviceChecker(
            final ReplicationState database,
            final ReplicaRequestFactory deviceHasher,
            final Table deviceTable,
            final Scheduler scheduler) {
        this.database = database;
        this.deviceHasher = deviceHasher;
        this.deviceTable = deviceTable;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        try {
            final ReplicaSet replicaSet = database.getReplicaSet();
            // The filter keeps only devices that carry DIR_DEVICE content, so other storage
            // devices never get a label.
            List<DIRDATAMODEL$StorageDevice> devices = deviceTable.filter(new DirDeviceFilter(this));

            // Clearing first removes labels for devices that have left the table. Between this
            // clear and the loop finishing, the gauge holds only part of the devices.
            unusedDevicesMetric.clear();
            for (final DIRDATAMODEL$StorageDevice device : devices) {
                String deviceId = Long.toString(device.getDeviceId());
                // Membership is tested on the request built from the decimal id string by
                // createRequest, not on the raw id.
                boolean pertinent = replicaSet.contains(deviceHasher.createRequest(deviceId));
                unusedDevicesMetric.set("device-id=" + deviceId, pertinent ? 1.0d : 0.0d);
            }
        } catch (ErrorResponseException e) {
            // Only INTERNAL_SERVER_ERROR is logged; other error types are dropped silently. If the
            // exception comes after the clear, the gauge keeps only the devices set so far.
            if (e.getErrorType() == RPC$ErrorType.INTERNAL_SERVER_ERROR) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }

    }

    public void start() {
        scheduledCheck = scheduler.schedule(this, checkInterval.getInMs(), checkInterval.getInMs());
    }

    public void shutdown() {
        // Calling shutdown before start does nothing; cancel(true) may interrupt a check that is
        // running.
        if (scheduledCheck != null) {
            scheduledCheck.cancel(true);
        }
    }

}
