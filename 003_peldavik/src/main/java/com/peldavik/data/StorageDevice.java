package com.peldavik.data;

import com.google.protobuf.ByteString;
import com.peldavik.common.capability.SharedSecretSource;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityHandler;
import com.peldavik.data.capability.CapabilityRegistry;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.capability.LocalReplicaStore;
import com.peldavik.data.capability.OpenFileTable;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.ec.QuorumReplicator;
import com.peldavik.data.ec.ReplicationClientRegistry;
import com.peldavik.data.layout.cache.VersionCache;
import com.peldavik.data.lock.LockEntry;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.data.objectloader.DeviceHandle;
import com.peldavik.data.objectloader.ObjectLoaderApi;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.data.ondisk.StorageContext;
import com.peldavik.data.ondisk.StorageStage;
import com.peldavik.data.ondisk.loader.LoadCallback;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.ondisk.ops.DeviceStats;
import com.peldavik.data.replica.ReplicaWriteService;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.DeviceIdCache;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.FleaseReplica;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.storage.metrics.DeviceMetrics;
import com.peldavik.flease.FleaseManager;
import com.peldavik.flease.StorageWatcher;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.Scheduler2;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.dispatch.RequestDispatcher;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICE$WriteRequest$TruncateParameter;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * One storage device of the data service: the files of one directory, served by a storage stage
 * on the device's scheduler, with an open file table, a replication stage and a flease instance
 * for the leases between replicas. The operation groups the request handlers ask for
 * (getSyncOperations, getChunkStore, ...) are all this device.
 *
 * <p>Operations on a file with one replica run on this device alone. Writes and truncates of
 * files with several replicas go to the file's primary (see ReplicaWriteService), which applies
 * them here and sends them to the backups; the backup requests of the primary/backup protocol
 * end in the backup operations below.
 */
public class StorageDevice extends DeviceAvailability implements CapabilityHandler, DeviceHandle {

    private static final RPC$RPCHeader$ErrorResponse fileResetError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY, "The file was reset.");

    private static final String METADATA_FILE = ".device-metadata";

    private final File root;
    private final StorageContext store;
    private final StorageStage stage;
    private final DeviceStats deviceStats;
    private final OpenFileTable fileTable;
    private final FleaseReplica leaseService;
    private final ReplicationStage replicationStage;
    private final ReplicaWriteService replicaWrites;
    private final Scheduler2 executor;
    private final CapabilityRegistry capabilities;
    private final ObjectLoaderApi objectLoader;
    private final DeviceConfig config;

    /** The device's status as the registry sets it. */
    public volatile DIRDATAMODEL$StorageDevice$Status mode;

    private volatile boolean offline;
    private volatile boolean running;
    private volatile boolean failed;
    private volatile long startTime;

    public StorageDevice(ConfigHelper deviceName, String dataDir, ObjectLoaderApi objectLoader,
            SharedSecretSource secrets, ReplicationClientRegistry replicationClients, RpcClient rpcClient,
            CapabilityRegistry capabilities, RegistryClientFactory registry, RequestDispatcher messageSender,
            DeviceConfig config, DeviceMetrics metrics, ChecksumUtil checksumUtil,
            DIRDATAMODEL$StorageDevice$Status mode, Scheduler2 executor, StorageWatcher storageWatcher,
            DeviceIdCache idCache, WatchdogRegistry watchdogRegistry) throws IOException {
        super(deviceName);
        this.mode = mode;
        this.root = new File(dataDir);
        this.store = new StorageContext(root);
        this.executor = executor;
        this.capabilities = capabilities;
        this.objectLoader = objectLoader;
        this.config = config;
        this.deviceStats = new DeviceStats(String.valueOf(deviceName.getDeviceId()));
        this.stage = StorageStage.create(store, String.valueOf(deviceName.getDeviceId()), config,
                checksumUtil, executor, new VersionCache(), deviceStats, () -> false);
        this.fileTable = new OpenFileTable(secrets, this, stage,
                new LocalReplicaStore(OpenFileTable.shutdownTimeout.getInS()), false);
        // A shared flease manager (multi-stage) serves all devices; without one the device runs
        // a flease thread of its own.
        this.leaseService = storageWatcher != null
                ? new FleaseReplica(this, deviceName.toString(), rpcClient, messageSender, idCache,
                        (FleaseManager) storageWatcher)
                : new FleaseReplica(this, deviceName.toString(), rpcClient, messageSender, idCache,
                        watchdogRegistry);
        this.replicationStage = new ReplicationStage(this, leaseService, objectLoader, fileTable,
                new QuorumReplicator(deviceName, stage, replicationClients), executor);
        leaseService.setStatusChangeListener(replicationStage);
        this.replicaWrites = new ReplicaWriteService(replicationStage);
    }

    // ---------------------------------------------------------------------------------------------
    // life cycle and state

    public void start() throws ErrorResponseException {
        if (!root.isDirectory() || !root.canWrite()) {
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR,
                    "Device directory %s is not a writable directory", root);
        }
        fileTable.initialize(this, replicationStage);
        leaseService.start();
        capabilities.register(device, fileTable);
        // objects a replica misses are loaded from the other replicas and written here (replicate)
        objectLoader.addDevice(device, config, new ResultHandler() { });
        objectLoader.setDevice(device.getDeviceId(), this);
        startTime = TimeSync.getMillis();
        running = true;
        Logging.logMessage(Logging.LEVEL_INFO, this, "Storage device %s started on %s", device, root);
    }

    public void shutdown() {
        running = false;
        capabilities.unregister(device);
        objectLoader.setDevice(device.getDeviceId(), null);
        objectLoader.removeDevice(device, new ResultHandler() { });
        fileTable.clear();
        fileTable.shutdown();
        leaseService.shutdown();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Storage device %s shut down", device);
    }

    @Override
    public boolean isAvailable() {
        return running && !offline && mode != DIRDATAMODEL$StorageDevice$Status.OFFLINE
                && mode != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    public boolean isRunning() {
        return running;
    }

    public void setMode(DIRDATAMODEL$StorageDevice$Status mode) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Device %s mode changed from %s to %s", device, this.mode, mode);
        this.mode = mode;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    /**
     * The error requests to this device get, null while it is available; forNewData: a draining
     * device, which is to receive no new data, counts as unavailable too.
     */
    public RPC$RPCHeader$ErrorResponse checkAvailability(boolean forNewData) {
        if (forNewData && mode == DIRDATAMODEL$StorageDevice$Status.DRAIN && isAvailable()) {
            return RpcChecks.error("device " + device + " is draining");
        }
        return getUnavailableError();
    }

    /** The device's identity (as getIdentity()). */
    public ConfigHelper getDescriptor() {
        return device;
    }

    /** Since when the device is available (ms); locks are checked only a lock timeout later. */
    public long getAvailabilityError() {
        return startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public ConfigHelper getIdentity() {
        return device;
    }

    public ConfigHelper getInfo() {
        return device;
    }

    public Scheduler2 getExecutor() {
        return executor;
    }

    public FleaseReplica getLeaseService() {
        return leaseService;
    }

    public StorageContext getDirectoryStore() {
        return store;
    }

    public OpenFileTable getRequestHandler() {
        return fileTable;
    }

    public StorageDevice getSyncOperations() {
        return this;
    }

    public StorageDevice getRepairOperations() {
        return this;
    }

    public StorageDevice getScrubOperations() {
        return this;
    }

    public StorageDevice getListOperations() {
        return this;
    }

    public StorageDevice getDeleteOperations() {
        return this;
    }

    public StorageDevice getMetadataOperations() {
        return this;
    }

    public StorageDevice getChunkStore() {
        return this;
    }

    public StorageDevice getIoOperations() {
        return this;
    }

    public StorageDevice getWriteOperations() {
        return this;
    }

    public StorageDevice getReplicaManager() {
        return this;
    }

    public StorageDevice getMetadataStore() {
        return this;
    }

    public StorageDevice getReplicaTracker() {
        return this;
    }

    public StorageDevice getSubmitter() {
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    // capability hooks of the open file table: closing a file closes it on disk, deleting it
    // deletes its data

    @Override
    public void handleGrant(CapabilityRequest request, List deviceIds) {
    }

    @Override
    public TaskFuture handleSuccess(CapabilityRequest request, ResultHandler handler) {
        return stage.deleteOpenFile(request, ResponseHandler.fromCallback(handler), OperationContext.create());
    }

    @Override
    public TaskFuture handleFailure(CapabilityRequest request, ResultHandler handler) {
        return stage.closeFile(request, ResponseHandler.fromCallback(handler), OperationContext.create());
    }

    // ---------------------------------------------------------------------------------------------
    // client operations

    /** A client write: the blocks get the next version of the object. */
    public void write(CapabilityRequest file, long objectNumber, boolean sync, boolean direct,
            boolean notifyClose, boolean deallocate, List<STORAGESERVICE$BlockMetadata> blocks,
            ReusableBuffer requestData, EcOptions ecOptions, Long expectedFileSize,
            STORAGESERVICE$WriteRequest$TruncateParameter truncate, ResultHandler callback,
            OperationContext ctx) {
        if (isReplicated(file)) {
            replicaWrites.write(file, objectNumber, sync, direct, notifyClose, deallocate, blocks, requestData,
                    ecOptions, truncate, callback, ctx);
            return;
        }
        // The request keeps its buffer until it is answered; the stage frees the view it is given.
        final ReusableBuffer buffer = deallocate && truncate == null ? null : view(requestData);
        onStage(file, callback, taskCtx -> {
            try {
                FileOnDisk disk = file.openFile(stage.getFileTable());
                final long version = disk.getObjectVersion(objectNumber) + 1;
                BlockWriteData data = new BlockWriteData(objectNumber, blocks, file.getOnDiskFormat(),
                        () -> version, deallocate ? null : buffer, false);
                if (truncate != null) {
                    stage.truncateAndWrite(file, -1, sync, truncate.getNewFileSize(),
                            truncate.getTruncateEpoch(), Collections.emptyList(), data, buffer,
                            ecOptions, true, 0, ResponseHandler.fromCallback(callback), taskCtx);
                } else {
                    stage.write(file, data, -1, sync, direct, true, notifyClose, deallocate, 0,
                            deallocate ? null : buffer, ecOptions, null, 0,
                            ResponseHandler.fromCallback(callback), taskCtx);
                }
            } catch (ErrorResponseException e) {
                BufferPool.free(buffer);
                callback.fail(e.getErrorResponse());
            } catch (Exception e) {
                BufferPool.free(buffer);
                callback.fail(RpcChecks.toErrorResponse(e));
            }
        });
    }

    /**
     * A backup write with the versions the primary assigned, carried out by the file's backup role
     * (which loads an object it missed from the other replicas before writing it); a file in no
     * role yet becomes a backup of the primary that sends the write. The request keeps its buffer.
     */
    @lombok.SneakyThrows(ErrorResponseException.class)
    public void write(CapabilityRequest file, BlockWriteData data, long expectedVersion,
            long truncateLogTailVersion, long currentTruncateVersion, boolean sync, boolean direct,
            boolean deallocate, ReusableBuffer buffer, EcOptions ecOptions, long expectedPrimaryEpoch,
            ResultHandler callback, OperationContext ctx) {
        if (file.getOperations().getState() == FileState.UNKNOWN) {
            replicationStage.openAsBackup(file, FileState.UNKNOWN, ctx);
        }
        try (FileLocation location = file.getLocation(true)) {
            file.getOperations().rejectBackupWrite(location, data, expectedVersion, truncateLogTailVersion,
                    currentTruncateVersion, sync, direct, deallocate, buffer, ecOptions, (int) expectedPrimaryEpoch,
                    withoutResult(callback), ctx);
        }
    }

    public void writeAndTruncate(CapabilityRequest file, long expectedVersion, long newFileSize,
            long truncateEpoch, List truncateLog, BlockWriteData data, ReusableBuffer buffer,
            EcOptions ecOptions, long expectedPrimaryEpoch, ResultHandler callback, OperationContext ctx) {
        stage.truncateAndWrite(file, expectedVersion, true, newFileSize, truncateEpoch, truncateLog, data,
                view(buffer), ecOptions, true, (int) expectedPrimaryEpoch, withoutResult(callback), ctx);
    }

    /**
     * Writes an object the object loader read from another replica (its versions kept) once the
     * file's replica role accepts it (onObjectLoaded); the data buffer is handed over.
     */
    @Override
    public void replicate(CapabilityRequest file, BlockWriteData write, long objectCommitId, ReusableBuffer data,
            ResultHandler handler) {
        final boolean[] answered = new boolean[1];
        try (FileLocation location = file.getLocation(true)) {
            file.getOperations().onObjectLoaded(location, write, objectCommitId, new LoadCallback() {
                @Override
                public void proceed() {
                    answered[0] = true;
                    // an object of an erasure-coded file is written as a repair under the commit id it was read with
                    stage.write(file, write, -1, true, false, true, false, false, 0, data,
                            objectCommitId > 0 ? new EcOptions(objectCommitId, true) : null, null, 0,
                            ResponseHandler.fromCallback(handler), OperationContext.create());
                }

                @Override
                public void fail(RPC$RPCHeader$ErrorResponse error) {
                    answered[0] = true;
                    BufferPool.free(data);
                    handler.fail(error);
                }
            });
        } catch (Exception e) {
            if (!answered[0]) {
                BufferPool.free(data);
                handler.fail(RpcChecks.toErrorResponse(e));
            }
        }
    }

    public void initialFastWrite(CapabilityRequest file, BlockWriteData data, boolean sync,
            boolean direct, boolean last, ReusableBuffer buffer, EcOptions ecOptions,
            ResponseHandler handler, OperationContext ctx) {
        stage.initialFastWrite(file, data, sync, direct, last, buffer, ecOptions, handler, ctx);
    }

    /** A client read of an open file. */
    public void read(String fileId, long objectNumber, int offset, int length, boolean verifyCrc,
            boolean includeBlockVersions, STORAGESERVICE$ReadEcOptions ecOptions, Long expectedFileSize,
            FILEDATAMODEL$FileAccessCapability$Mode accessMode, ResultHandler callback,
            OperationContext ctx) {
        final FileLocation location = fileTable.peekOpenFile(ByteString.copyFromUtf8(fileId));
        if (location == null) {
            callback.fail(RpcChecks.getErrorResponse(RPC$ErrorType.RETRY, "File %s is not open.", fileId));
            return;
        }
        final CapabilityRequest file = location.getCapability();
        location.close();
        if (isReplicated(file)) {
            replicaWrites.read(file, objectNumber, offset, length, verifyCrc, ecOptions, accessMode, callback, ctx);
            return;
        }
        stage.read(file, objectNumber, offset, length, verifyCrc, false, ecOptions, null, 0,
                ResponseHandler.fromCallback(callback), ctx);
    }

    /** Reads an object as it is stored, without consistency checks (inconsistent read). */
    public void readObject(CapabilityRequest file, long objectNumber, int offset, int length,
            boolean verifyCrc, boolean checkAccessMode, boolean useCache, Long expectedFileSize,
            FILEDATAMODEL$FileAccessCapability$Mode accessMode, ResponseHandler handler,
            OperationContext ctx) {
        stage.inconsistentRead(file, objectNumber, offset, length, verifyCrc, checkAccessMode, useCache,
                null, accessMode, handler, ctx);
    }

    /** Reads an object for a replica. */
    public void readObject(CapabilityRequest file, long objectNumber, int offset, int length,
            boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions ecOptions,
            GlobalTypes$OSDWriteResponse expected, int epoch, ResponseHandler handler, OperationContext ctx) {
        stage.read(file, objectNumber, offset, length, verifyCrc, useCache, ecOptions, expected, epoch,
                handler, ctx);
    }

    /** A client truncate to a new file size with the truncate epoch the metadata service issued. */
    public void truncate(CapabilityRequest file, long newFileSize, long truncateEpoch,
            EcOptions ecOptions, ResultHandler callback, OperationContext ctx) {
        if (isReplicated(file)) {
            replicaWrites.truncate(file, newFileSize, truncateEpoch, ecOptions, callback, ctx);
            return;
        }
        onStage(file, callback, taskCtx -> {
            try {
                FileOnDisk disk = file.openFile(stage.getFileTable());
                final long lastObject = newFileSize == 0 ? 0
                        : (newFileSize - 1) / file.getOnDiskFormat().getObjectSizeBytes();
                final long version = disk.getObjectVersion(lastObject);
                GlobalTypes$OSDWriteResponse result =
                        disk.truncateExtend(newFileSize, truncateEpoch, version + 1, version, ecOptions);
                file.updateFileSize(result.getSizeInBytes());
                callback.succeed(result);
            } catch (ErrorResponseException e) {
                callback.fail(e.getErrorResponse());
            } catch (Exception e) {
                callback.fail(RpcChecks.toErrorResponse(e));
            }
        });
    }

    public void sync(CapabilityRequest file, ResultHandler callback, OperationContext ctx) {
        stage.syncFile(file, ResponseHandler.fromCallback(callback), ctx);
    }

    public void sync(CapabilityRequest file, ResponseHandler handler, OperationContext ctx) {
        stage.syncFile(file, handler, ctx);
    }

    public void notifyClose(CapabilityRequest file, ResponseHandler handler, OperationContext ctx) {
        stage.notifyCloseFile(file, handler, ctx);
    }

    public void commitEcState(CapabilityRequest file, long commitId, boolean repairOverwrite,
            boolean allObjectsRestored, List expectedObjectCommitIds, long expectedStripeLength,
            SetLockState lock, ResultHandler callback, OperationContext ctx) {
        stage.commitEcState(file, commitId, allObjectsRestored, false, 0,
                ResponseHandler.fromCallback(callback), ctx);
    }

    // ---------------------------------------------------------------------------------------------
    // locks: granted locks are kept with the open file until their lease expires

    public void setLock(CapabilityRequest file, SetLockRequest request, ResultHandler callback,
            OperationContext ctx) {
        request.setHandler(ResponseHandler.fromCallback(callback));
        file.getLockSet().apply(request, ctx);
    }

    public void unlock(CapabilityRequest file, SetLockState lock, ResultHandler callback,
            OperationContext ctx) {
        file.getLockSet().release(lock);
        callback.succeed(null);
    }

    public void checkLock(CapabilityRequest file, LockEntry lock, ResultHandler callback,
            OperationContext ctx) {
        LockEntry conflict = file.getLockSet().findConflict(lock);
        if (conflict == null) {
            callback.succeed(lock);
        } else {
            callback.fail(RpcChecks.eagainError("lock conflict"));
        }
    }

    /** The primary's lock list of a replicated file, kept by this backup. */
    public void setFileLockList(CapabilityRequest file, Object locks, ResultHandler callback,
            OperationContext ctx) {
        file.getLocks().applyLocks((STORAGESERVICEREPLICATION$ReplicatedFileLockList) locks);
        callback.succeed(null);
    }

    // ---------------------------------------------------------------------------------------------
    // replica (backup) operations, only sent between the replicas of a replicated file

    /** The state of the local replica, for a primary that opens the file. */
    public void getReplicaStatus(CapabilityRequest file, boolean requestPrimaryEpoch, ResponseHandler handler,
            OperationContext ctx) {
        stage.getFastWriteOps().getReplicaState(file, requestPrimaryEpoch, handler, ctx);
    }

    /** A new primary makes this replica a backup of the file (its primary epoch, truncate log). */
    public void initializeBackup(CapabilityRequest file, Object state, ResultHandler callback,
            OperationContext ctx) {
        stage.getFastWriteOps().initBackup(file, (STORAGESERVICEREPLICATION$BackupInitializationState) state,
                withoutResult(callback), ctx);
    }

    /** A backup's state sent to the primary, which answers the reset state that brings it up to date. */
    public void getBackupResetState(CapabilityRequest file, Object state, ResultHandler callback,
            OperationContext ctx) {
        FileLocation location = file.getLocation(true);
        file.getOperations().getReplicaState(location, (STORAGESERVICEREPLICATION$ReplicaState) state,
                ResponseHandler.fromCallbackAndClose(location, callback), ctx);
    }

    /**
     * The primary resets this backup to the state the replicas agreed on; the objects the state
     * lists as missing are then loaded from the other replicas before the reset is finished.
     */
    public void forceBackupReset(CapabilityRequest file, Object state, ResultHandler callback,
            OperationContext ctx) {
        STORAGESERVICEREPLICATION$BackupResetState reset = (STORAGESERVICEREPLICATION$BackupResetState) state;
        if (reset.getMissingObjectsList().isEmpty()) {
            stage.getFastWriteOps().resetBackup(file, reset, withoutResult(callback), ctx);
            return;
        }
        ObjectVersionRef[] missing = new ObjectVersionRef[reset.getMissingObjectsCount()];
        for (int i = 0; i < missing.length; i++) {
            missing[i] = new ObjectVersionRef(reset.getMissingObjects(i).getObjectNumber(),
                    reset.getMissingObjects(i).getObjectVersion());
        }
        ResultHandler finish = new ResultHandler() {
            @Override
            public void handleResult(Object loaded) {
                stage.getFastWriteOps().finishBackupReset(file, reset, withoutResult(callback),
                        OperationContext.create());
            }

            @Override
            public void accept(Object error) {
                callback.fail(error);
            }
        };
        stage.getFastWriteOps().resetBackup(file, reset, ResponseHandler.fromCallback(new ResultHandler() {
            @Override
            public void handleResult(Object adopted) {
                objectLoader.loadObjects(file, finish, ReplicationMode.DEFAULT, missing);
            }

            @Override
            public void accept(Object error) {
                callback.fail(error);
            }
        }), ctx);
    }

    /** The primary's truncate log, once it reaches the required truncate version. */
    public void getTruncateLog(CapabilityRequest file, long requiredVersion, ResultHandler callback,
            OperationContext ctx) {
        file.getOperations().fetchTruncateLog(requiredVersion, ResponseHandler.fromCallback(callback), ctx);
    }

    public void setTruncateLog(CapabilityRequest file, long expectedPrimaryEpoch, List truncateLog,
            ResultHandler callback, OperationContext ctx) {
        stage.truncateAndSaveLog(file, null, truncateLog, null, (int) expectedPrimaryEpoch,
                ResponseHandler.fromCallback(callback), ctx);
    }

    public void truncateShrink(CapabilityRequest file, List truncateLog, EcOptions ecOptions,
            long expectedPrimaryEpoch, ResultHandler callback, OperationContext ctx) {
        stage.truncateAndSaveLog(file, truncateLog.isEmpty() ? null
                        : (com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord) truncateLog.get(truncateLog.size() - 1),
                truncateLog, ecOptions, (int) expectedPrimaryEpoch, ResponseHandler.fromCallback(callback), ctx);
    }

    public void backupEcCommit(CapabilityRequest file, long commitId, boolean repairOverwrite,
            boolean allObjectsRestored, long expectedPrimaryEpoch, ResultHandler callback,
            OperationContext ctx) {
        stage.commitEcState(file, commitId, allObjectsRestored, false, (int) expectedPrimaryEpoch,
                ResponseHandler.fromCallback(callback), ctx);
    }

    public void updateObjectCommitId(CapabilityRequest file, long objectNumber, long expectedVersion,
            long expectedTruncateLogTailVersion, long newVersion, long newCommitId,
            long expectedPrimaryEpoch, ResultHandler callback, OperationContext ctx) {
        stage.localUpdateEcObjectCommitId(file, objectNumber, expectedVersion, newVersion, newCommitId,
                (int) expectedPrimaryEpoch, ResponseHandler.fromCallback(callback), ctx);
    }

    public void freeze(CapabilityRequest file, long expectedPrimaryEpoch, ResultHandler callback,
            OperationContext ctx) {
        stage.getTruncateOps().freezeFile(file, (int) expectedPrimaryEpoch, ResponseHandler.fromCallback(callback), ctx);
    }

    /**
     * A backup truncate that grows the file: its new last object gets the primary's new version.
     * Answers the file size.
     */
    public void truncateExtend(CapabilityRequest file, long expectedObjectVersion, long newObjectVersion,
            long truncateEpoch, long newFileSize, EcOptions ecOptions, long expectedPrimaryEpoch,
            ResultHandler callback, OperationContext ctx) {
        stage.truncateExtend(file, expectedObjectVersion, newObjectVersion, truncateEpoch, newFileSize, ecOptions,
                (int) expectedPrimaryEpoch, ResponseHandler.fromCallback(new ResultHandler() {
                    @Override
                    public void handleResult(Object result) {
                        BufferPool.free(((ObjectReadResult) result).getData());
                        callback.succeed(((ObjectReadResult) result).getFileSize());
                    }

                    @Override
                    public void accept(Object error) {
                        callback.fail(error);
                    }
                }), ctx);
    }

    /**
     * A client's reset of an open file: a replicated file gives up its replica role and is opened
     * again with a reset of its replicas on its next operation.
     */
    public void reset(String fileId, ResultHandler callback, OperationContext ctx) {
        final FileLocation location = fileTable.peekOpenFile(ByteString.copyFromUtf8(fileId));
        if (location == null) {
            callback.succeed(null);
            return;
        }
        final CapabilityRequest file = location.getCapability();
        location.close();
        if (isReplicated(file)) {
            replicationStage.failOperation(file, file.getReplicaSetVersion(), fileResetError, true,
                    file.getOperations(), ctx);
        }
        callback.succeed(null);
    }

    /** The primary brings replicas that were added to the file's replica set up to its state. */
    public void resync(FileLocation location, ReplicaConnection connection, Collection replicas,
            ResultHandler callback, OperationContext ctx) {
        connection.initializeBackups(location, replicas, new DelegatingCallback(callback), ctx);
    }

    // ---------------------------------------------------------------------------------------------
    // test helpers: files created and deleted directly on disk

    public void create(String fileId, ObjectRange layout) throws IOException {
        createWithSize(fileId, layout, 0, 1, 0);
    }

    public void createSized(String fileId, ObjectRange layout, long size) {
        createWithSize(fileId, layout, size, 1, 1);
    }

    public void createWithLimit(String fileId, ObjectRange layout, long size, int objectVersion) {
        createWithSize(fileId, layout, size, 1, objectVersion);
    }

    @lombok.SneakyThrows
    void createWithSize(String fileId, ObjectRange layout, long size, long truncateEpoch,
            long objectVersion) {
        synchronized (stage.getFileTable()) {
            FileOnDisk file = stage.getFileTable().open(fileId, layout);
            if (size > 0) {
                file.truncateExtend(size, truncateEpoch, objectVersion, 0, null);
            }
            stage.getFileTable().close(fileId, false);
        }
    }

    public void delete(String fileId, long firstGeneration) throws IOException {
        synchronized (stage.getFileTable()) {
            stage.getFileTable().close(fileId, true);
            stage.getFileTable().deleteFile(fileId, null);
        }
    }

    /** Opens the file of the request on this device and answers with its current size. */
    public void submit(CapabilityRequest request, boolean exclusive, ResponseHandler handler,
            OperationContext ctx) {
        stage.getFileSize(request, 0, handler, ctx);
    }

    /** Device metadata kept in the device directory; empty metadata removes it. */
    @lombok.SneakyThrows(IOException.class)
    public void setMetadata(ByteString metadata) {
        File file = new File(root, METADATA_FILE);
        if (metadata.isEmpty()) {
            Files.deleteIfExists(file.toPath());
        } else {
            Files.write(file.toPath(), metadata.toByteArray());
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The backup operations of the replica handlers answer without a result (their callbacks take
     * none), whatever the storage stage hands back.
     */
    private static ResponseHandler withoutResult(ResultHandler callback) {
        return ResponseHandler.fromCallback(new ResultHandler() {
            @Override
            public void handleResult(Object stageResult) {
                callback.succeed(null);
            }

            @Override
            public void accept(Object error) {
                callback.fail(error);
            }
        });
    }

    /** The stage frees the buffer it is given; the request keeps its own until it is answered. */
    private static ReusableBuffer view(ReusableBuffer buffer) {
        return buffer == null ? null : buffer.createViewBuffer();
    }

    private boolean isReplicated(CapabilityRequest file) {
        return file.getReplicaSet() != null && file.getReplicaSet().getDeviceIdCount() > 1;
    }

    /** Runs the step on the device's scheduler, exclusively for the file. */
    private void onStage(CapabilityRequest file, ResultHandler callback, Consumer<OperationContext> step) {
        executor.schedule(new FileStep(file.getFileId(), callback, step));
    }

    private static final class FileStep extends OperationTask {
        private final String fileId;
        private final Consumer<OperationContext> step;

        FileStep(String fileId, ResultHandler callback, Consumer<OperationContext> step) {
            super(callback);
            this.fileId = fileId;
            this.step = step;
        }

        @Override
        public void run() {
            step.accept(getContext());
        }

        @Override
        public String getKey() {
            return fileId;
        }

        @Override
        public boolean isExclusive() {
            return true;
        }
    }
}
