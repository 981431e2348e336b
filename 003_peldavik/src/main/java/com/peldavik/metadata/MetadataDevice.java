/*
 * Builds the device's replica database on start, then registers it under the numeric device id:
 * its database handle with the database registry and the whole replica device with the volume
 * manager. The database field stays null until start runs, so shutdown checks for null and
 * getDatabase can return null before start. start, shutdown and getDatabase synchronize on the
 * instance, so each of them sees the field as the last of the others left it.
 */
package com.peldavik.metadata;

import com.peldavik.database.DatabaseRegistry;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.availability.UdpRpcService;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.dispatch.RpcServiceDispatcher;

import java.io.File;

/**
 * One metadata device of this service: a directory holding the volume databases of the volumes
 * placed on it. Starting it opens the databases and hands them to the volume manager.
 */
public class MetadataDevice {
    private final DeviceId id;
    private final VolumeManager volumeManager;
    private final DatabaseRegistry databaseRegistry;
    private final DeviceOptions options;
    private final File directory;
    private final RpcServiceDispatcher rpcService;
    private final UdpRpcService rpcEndpoint;
    private final ChannelFactory channelFactory;
    private final WatchdogRegistry watchdogs;
    /**
     * Null before start; start assigns it before either registration step.
     */
    private ReplicaDevice database;

    public MetadataDevice(DeviceId id, VolumeManager volumeManager, DatabaseRegistry databaseRegistry,
            DeviceOptions options, File directory, RpcServiceDispatcher rpcService, UdpRpcService rpcEndpoint,
            ChannelFactory channelFactory, WatchdogRegistry watchdogs) {
        this.id = id;
        this.volumeManager = volumeManager;
        this.databaseRegistry = databaseRegistry;
        this.options = options;
        this.directory = directory;
        this.rpcService = rpcService;
        this.rpcEndpoint = rpcEndpoint;
        this.channelFactory = channelFactory;
        this.watchdogs = watchdogs;
    }

    /**
     * Returns the number carried by the DeviceId, the same key start uses for both registrations.
     */
    public long getDeviceId() {
        return id.getDeviceId();
    }

    public File getDirectory() {
        return directory;
    }

    /** Opens the device's databases (logs and checkpoints below its directory). */
    public synchronized void start() throws ErrorResponseException {
        // The config is named "M" plus the device id, so device 7 gets "M7", and it is rooted at
        // this device's directory.
        database = ReplicaDeviceFactory.create(options.newConfig("M" + id.getDeviceId(), directory).build(),
                null, id, null, null, null);
        // The database must exist before this step, since its handle is what the registry is
        // given.
        databaseRegistry.addDevice(id.getDeviceId(), database.getDatabaseHandle());
        volumeManager.addDevice(id.getDeviceId(), database);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Metadata device %d started in %s", id.getDeviceId(), directory);
    }

    public synchronized void shutdown() {
        // Skips the close when start never ran or failed before the database was created.
        if (database != null) {
            database.shutdown();
        }
    }

    public synchronized ReplicaDevice getDatabase() {
        return database;
    }

    @Override
    public String toString() {
        return "metadata device " + id + " at " + directory;
    }
}
