/*
 * Runs per-file storage operations on one device's file table, with reads, writes, truncations, EC
 * state, sync, close, delete and metadata lookups. Most request methods either run their matching
 * execute method inline when the caller is already on the stage thread, or wrap the arguments in a
 * task and queue it on the dispatcher. Each execute method follows the same steps. It brackets the
 * work with deviceStats start and finish calls, opens the file through the capability, and rejects
 * stale primary epochs. It then makes the FileOnDisk call, copies the resulting size back into the
 * capability, and answers through a ResultHandler. deviceStats turns failures into RPC error
 * responses, and handleFailure also closes the capability's file on FileNotFoundException. The
 * closing methods pass EC shard bookkeeping straight to the file table and map
 * replicated-operation calls onto the same entry points.
 */
package com.peldavik.data.ondisk;

import com.google.common.base.Preconditions;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.EcStateSnapshot;
import com.peldavik.data.ResponseErrorHandler;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.layout.cache.VersionCache;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.replica.FastWriteVersionFactory;
import com.peldavik.data.ondisk.ops.DeviceStats;
import com.peldavik.data.ondisk.ops.EcStateOps;
import com.peldavik.data.ondisk.ops.EcUpdateOps;
import com.peldavik.data.ondisk.ops.FastWriteOps;
import com.peldavik.data.ondisk.ops.ReadOps;
import com.peldavik.data.ondisk.ops.TruncateLogValidator;
import com.peldavik.data.ondisk.ops.TruncateOps;
import com.peldavik.data.ondisk.ops.WriteOps;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.Scheduler2;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.Throttle;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.ThreadLock;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;
import com.peldavik.proto.Storage$FileVersionMetadata;
import com.peldavik.rpc.RpcChecks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class StorageStage implements StorageService {

    /**
     * Read once when the class loads. Only the plain write path checks it: when it is true,
     * writeExecute answers with the default empty response after the epoch check and writes
     * nothing. truncateAndWrite and initialFastWrite still write.
     */
    private static final BooleanConstant skipWriteConstant = new BooleanConstant("data.benchmark.skipWrite", false);
    public static final boolean skipWrite = skipWriteConstant.get();

    /**
     * Built once and shared. Both writeToObject and truncateAndWriteExecute fail with this same
     * instance when an appending last write meets a capability that is out of quota.
     */
    public static final RPC$RPCHeader$ErrorResponse quotaExceededResponse =
            RpcChecks.getErrorResponse(RPC$ErrorType.OUT_OF_QUOTA,
                    "Cannot append write to the file because the quota disk space limit has been exceeded.");

    static final Counter2 deleteFailedCounter =
            new Counter2("/osd/delete/failed", Metrics$MetricDescription$Unit.NO_UNIT,
                    "counter for failed delete operations");
    static final Counter2 deleteSuccessCounter =
            new Counter2("/osd/delete/success", Metrics$MetricDescription$Unit.NO_UNIT,
                    "counter for successful delete operations");

    static final IntegerConstant getStorageFilesBatchLimit =
            new IntegerConstant("osd.getStorageFiles.batchLimit", 1000);

    /**
     * Prefix of the first metric tag built in create; a device id of d7 gives the tag
     * device-id=d7.
     */
    private static final String deviceIdPrefix = "device-id=";

    /**
     * These are the four refusals of initialFastWriteExecute, tested in this order: non-empty
     * file, primary epoch set, object already stored, prior truncates. Each is built once and
     * reused for every request.
     */
    static final RPC$RPCHeader$ErrorResponse nonEmptyFileRejected =
            RpcChecks.error("Initial fast write on non-empty file rejected");
    static final RPC$RPCHeader$ErrorResponse existingObjectRejected =
            RpcChecks.error("Initial fast write on existing object rejected");
    static final RPC$RPCHeader$ErrorResponse priorTruncatesRejected =
            RpcChecks.error("Initial fast write on file with prior truncates rejected");
    static final RPC$RPCHeader$ErrorResponse primaryResetRejected =
            RpcChecks.error("Initial fast write on file involved in a primary reset rejected");

    /**
     * All queued work of this stage goes through this scheduler: the per-request tasks, enqueue,
     * epoch requests and EC object updates.
     */
    private final Scheduler2 dispatcher;
    /**
     * Package-private, so code in this package that holds the stage can read the context, table,
     * statistics and device directly. The ops objects and every task are built with this.
     */
    final StorageContext store;
    final DeviceFileTable fileTable;
    private final VersionCache versionCache;

    final DeviceStats deviceStats;
    private final Throttle throttle;
    final DeviceConfig device;
    /**
     * Clock reading from DeviceConfig.currentTime, taken once when the stage is constructed.
     */
    final long startTime;

    private final WriteOps writeOps;
    private final TruncateOps truncateOps;
    private final FastWriteOps fastWriteOps;
    private final ReadOps readOps;
    private final EcStateOps ecStateOps;
    private final EcUpdateOps ecUpdateOps;

    private static final String iterationShardSuffix = "(FileIterationShard)";

    /**
     * Package-private; create builds the file table from the device tags and then calls this. The
     * ops objects are built last and receive this, so every field the stage exposes is already
     * assigned by the time they get it.
     */
    StorageStage(Scheduler2 dispatcher, StorageContext store, DeviceFileTable fileTable, VersionCache versionCache,
            ChecksumUtil checksumUtil, DeviceStats deviceStats, Throttle throttle,
            DeviceConfig device) {
        this.dispatcher = dispatcher;
        this.store = store;
        this.fileTable = fileTable;
        this.versionCache = versionCache;

        this.deviceStats = deviceStats;
        this.throttle = throttle;
        this.device = device;
        this.startTime = DeviceConfig.currentTime();

        this.writeOps = new WriteOps(this);
        this.truncateOps = new TruncateOps(this);
        this.fastWriteOps = new FastWriteOps(this);
        // Only the read ops receive the checksum utility; the write paths call the static
        // ChecksumUtil.findChecksumMismatch instead.
        this.readOps = new ReadOps(this, checksumUtil);

        ecStateOps = new EcStateOps(this);
        ecUpdateOps = new EcUpdateOps(this);
    }

    public WriteOps getWriteOps() {
        return writeOps;
    }

    public TruncateOps getTruncateOps() {
        return truncateOps;
    }

    public FastWriteOps getFastWriteOps() {
        return fastWriteOps;
    }

    public ReadOps getReadOps() {
        return readOps;
    }

    public EcStateOps getEcStateOps() {
        return ecStateOps;
    }

    public EcUpdateOps getEcUpdateOps() {
        return ecUpdateOps;
    }

    /**
     * Queues an arbitrary task on the same dispatcher the request methods use.
     */
    public void enqueue(OperationTask task) {
        dispatcher.schedule(task);
    }

    public DeviceStats getDeviceStats() {
        return deviceStats;
    }

    public DeviceFileTable getFileTable() {
        return fileTable;
    }

    public Throttle getThrottle() {
        return throttle;
    }

    public VersionCache getVersionCache() {
        return versionCache;
    }

    public DeviceConfig getDevice() {
        return device;
    }

    /**
     * Accepts one object write and either runs it inline or queues a WriteTask with the buffer. On
     * the inline path, writeExecute frees the buffer in its finally block. A null buffer is
     * accepted only together with skipVerification.
     */
    @Override
    public void write(CapabilityRequest capability, BlockWriteData blockData,
                      long expectedVersion, boolean durable, boolean verify, boolean last, boolean releaseAfter,
                      boolean skipVerification, long truncateEpoch, ReusableBuffer buffer, EcOptions ecOptions,
                      GlobalTypes$OSDWriteResponse response, int epoch, ResponseHandler responseHandler,
                      OperationContext ctx) {
        RequestTrace.logLine("StorageStage:write");

        // These are assertions only. With assertions disabled, a null buffer, an empty block or a
        // zero version is not stopped here.
        assert (buffer != null || skipVerification);
        assert (skipVerification || buffer.remaining() > 0);
        assert !blockData.isEmpty();
        assert blockData.getObjectVersion() > 0;

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "storage write file (f:%s o:%d v:%d exp:%d)",
                    capability.getFileId(), blockData.getObjectNumber(), blockData.getObjectVersion(), expectedVersion);
        }

        // A file open is needed for a release-after write, for an initial write whose EC options
        // mark all objects restored, or for any write tied to a truncate epoch. For example,
        // releaseAfter false, ecOptions null and truncateEpoch 0 give false.
        final boolean needsFileOpen = releaseAfter || isInitialWrite(ecOptions) || truncateEpoch > 0 ;
        // The condition reduces to whether the caller is already on the stage thread.
        // needsFileOpen therefore only shapes the queued task and its ResponseErrorHandler, never
        // the inline decision.
        if (ctx.isStageThread() || (!needsFileOpen && ctx.isStageThread()) ) {
            writeExecute(capability, blockData, expectedVersion, durable, verify, last, releaseAfter, skipVerification,
                    truncateEpoch, buffer, ecOptions, response, epoch, responseHandler.toCallback(ctx));
        } else {
            // The size is read before the buffer is handed to the task. A null buffer, as in
            // skip-verification writes, counts as 0 bytes.
            final long bufferSize = buffer == null ? 0 : buffer.remaining();
            dispatcher.schedule(new WriteTask(this, new ResponseErrorHandler(responseHandler,
                    needsFileOpen), capability, blockData, expectedVersion, durable, verify, last, releaseAfter,
                    skipVerification, truncateEpoch, buffer, ecOptions, response,
                    epoch, bufferSize, needsFileOpen));
        }
    }

    /**
     * Runs on the stage thread and does the following in order: count the operation, open the
     * file, record it as open, reject a stale epoch, honour the benchmark skip, shed load, then
     * write. The epoch test comes before the skip and throttle checks, so a stale caller is
     * refused in every mode.
     */
    private void writeExecute(CapabilityRequest capability, BlockWriteData blockData,
            long expectedVersion, boolean durable, boolean verify, boolean last, boolean releaseAfter,
            boolean skipVerification, long truncateEpoch, ReusableBuffer buffer, EcOptions ecOptions,
            GlobalTypes$OSDWriteResponse response, int epoch, ResultHandler handler) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "storage write execute file (f:%s o:%d v:%d exp:%d)", capability.getFileId(),
                blockData.getObjectNumber(), blockData.getObjectVersion(), expectedVersion);
        try {
            // The count starts before the open. Every exit, including a failed open, is then
            // matched by finishOperation in the finally block.
            deviceStats.startOperation();
            final FileOnDisk file = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, file, handler)) {
                return;
            }
            if (skipWrite) {
                handler.succeed(GlobalTypes$OSDWriteResponse.getDefaultInstance());
                return;
            }
            // Overload is tested after the file is opened and marked open, so a throttled write
            // still leaves the file registered as open. The refusal is counted and answered with
            // overloadedError.
            if (throttle.isOverloaded()) {
                deviceStats.countThrottledWrite();
                handler.fail(overloadedError);
                return;
            }
            writeToObject(capability, file, blockData, expectedVersion, durable, verify, last, releaseAfter,
                    skipVerification, truncateEpoch, buffer, ecOptions, response, handler);
        } catch (Throwable t) {
            // Any throwable from the open or from writeToObject ends here. handleFailure also
            // closes the capability's file when the cause is a FileNotFoundException.
            handleFailure(capability, "write", t, handler);
        } finally {
            deviceStats.finishOperation();
            // The buffer is freed after writeToObject and FileOnDisk.write have returned, so
            // neither may hold on to it beyond the call.
            BufferPool.free(buffer);
        }
    }

    /**
     * Shared by writeExecute and initialFastWriteExecute. It neither opens the file nor frees the
     * buffer; its callers do both. Each normal exit calls exactly one of handler.fail or
     * handler.succeed, and exceptions propagate to the caller's catch. The buffer must start at
     * position 0 and fit within one object.
     */
    private void writeToObject(CapabilityRequest capability, FileOnDisk file, BlockWriteData blockData,
                               long expectedVersion, boolean durable, boolean verify, boolean last, boolean releaseAfter,
                               boolean skipVerification, long truncateEpoch, ReusableBuffer buffer,
                               EcOptions ecOptions, GlobalTypes$OSDWriteResponse response, ResultHandler handler) {
        assert(buffer != null || skipVerification);
        assert(skipVerification || buffer.position() == 0);
        assert(skipVerification || buffer.remaining() <= file.getFileMetadata().getObjectSizeBytes())
                : buffer.remaining() + " > " + file.getFileMetadata().getObjectSizeBytes();

        // The timer is sized by the payload, with 0 for a null buffer. Its stop further down is
        // guarded by a null test.
        LatencyTimer timer = deviceStats.startWriteTimer(buffer == null ? 0 : buffer.remaining());
        long oldObjectVersion = file.getObjectVersion(blockData.getObjectNumber());
        // The stored version is newer than the incoming one. With an explicit expected version
        // this is a conflict; with -1 the stale write is dropped and reported as success(null).
        // For example, with stored 4 and incoming 3, expected 4 gives a version mismatch, while
        // expected -1 gives success(null).
        if (oldObjectVersion > blockData.getObjectVersion()) {
            if (expectedVersion != -1) {
                handler.fail(RpcChecks.versionMismatchError(blockData.getObjectNumber(),
                        expectedVersion,
                        oldObjectVersion));
            } else {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: stored:%d received:%d",
                        oldObjectVersion, blockData.getObjectVersion());
                // A dropped write is still flushed when releaseAfter is set, so a release-after
                // caller gets a flushed file whatever the version outcome.
                if (releaseAfter) {
                    file.flush();
                }
                handler.succeed(null);
            }
            return;
        }

        // Quota only blocks appends: the request must be the last one and must target an object
        // beyond the file's current last object. For example, with last object 7 and quota
        // exceeded, writing object 8 fails and rewriting object 5 proceeds.
        if(last && capability.isOutOfQuota() && file.getLastObjectNumber() < blockData.getObjectNumber()) {
            deviceStats.countOutOfQuota();
            handler.fail(quotaExceededResponse);
            return;
        }

        // Expected version rules: -1 skips the checks, 0 means the object is to be written as new,
        // and a positive value must equal the stored version. For example, expected 5 against
        // stored 4 fails, and expected 0 against stored 2 first zeroes the object.
        if (expectedVersion > -1) {
            if (expectedVersion > 0  && expectedVersion != oldObjectVersion) {
                handler.fail(RpcChecks.versionMismatchError(blockData.getObjectNumber(),
                        expectedVersion,
                        oldObjectVersion));
                return;
            } else if (expectedVersion == 0 && oldObjectVersion > 0) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "implicit delete object (f:%s d:%s o:%d v:%d)",
                        capability.getFileId(), deviceStats.getDeviceId(),
                        blockData.getObjectNumber(), oldObjectVersion);
                // The stored object is zeroed before the new data is written. The second argument
                // is true only when EC options are present and flagged as a repair overwrite.
                file.zeroObject(blockData.getObjectNumber(),
                        ecOptions != null && ecOptions.isRepairOverwrite());
            }
        }

        RequestTrace.logLine("StorageOperations:startWrite");

        // Checksums are checked only when there is a payload; a null-buffer write goes straight to
        // file.write. The final argument is true for every persistent format except
        // V3_METADATA_HEADER_4K_BLOCK_LENGTH.
        if (buffer != null) {
            // index of the first block with a checksum mismatch, -1 if all match
            int errorBlock = ChecksumUtil.findChecksumMismatch(blockData, buffer,
                    capability.getFileLayout().getCrcType(), capability.getFileId(),
                    capability.getFileLayout().getBlockSizeBytes(),
                    capability.getFileLayout().getPersistentFormat() !=
                            FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
            if (errorBlock != -1) {
                buffer.checkBufferNotFreed();
                deviceStats.countChecksumMismatch();
                // The message names the object and the first failing block, for example object 3
                // block 2. No data reaches the disk on this path.
                handler.fail(RpcChecks.corruptDataError("Checksum mismatch in written data to object " +
                                blockData.getObjectNumber() + " block " + errorBlock));
                return;
            }
        }

        // The returned response carries the resulting file size. It is copied into the capability
        // so later requests on it see the new size.
        final GlobalTypes$OSDWriteResponse writeResult = file.write(blockData, durable, verify,
                skipVerification, truncateEpoch, ecOptions, response,
                buffer, deviceStats.writeTimer());
        capability.updateFileSize(writeResult.getSizeInBytes());

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "wrote to disk (f:%s o:%d v:%d d:%s t:%d)",
                    capability, blockData.getObjectNumber(),
                    blockData.getObjectVersion(), deviceStats.getDeviceId(), truncateEpoch);
        }
        if (buffer != null) {
            // Bytes are counted by limit rather than remaining; with position 0 asserted above,
            // the two are equal.
            deviceStats.addBytesWritten(buffer.limit());
        }
        if (timer != null) {
            timer.stop();
        }
        if (releaseAfter) {
            // The flush completes before success is reported, so a release-after caller is
            // answered only after flush has returned.
            file.flush();
        }
        handler.succeed(writeResult);
    }

    /**
     * Dispatches like write, but a buffer is mandatory and the handler is not wrapped in a
     * ResponseErrorHandler. The queued task gets the buffer limit as its size.
     */
    @Override
    public void truncateAndWrite(CapabilityRequest capability, long expectedVersion,
            boolean durable, long newEofSize, long oldEofSize, List truncateLog,
            BlockWriteData blockData, ReusableBuffer buf, EcOptions ecOptions,
            boolean last, int epoch, ResponseHandler responseHandler,
            OperationContext ctx) {
        RequestTrace.logLine("StorageStage:truncateAndWrite");
        assert buf != null;
        assert buf.remaining() > 0;
        assert ! blockData.isEmpty();
        assert blockData.getObjectVersion() > 0;

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "storage truncate and write file (f:%s o:%d v:%d exp:%d)",
                    capability.getFileId(), blockData.getObjectNumber(), blockData.getObjectVersion(), expectedVersion);
        }

        if (ctx.isStageThread()) {
            truncateAndWriteExecute(capability, expectedVersion, durable, newEofSize,
                    oldEofSize, truncateLog, blockData, buf, ecOptions, last, epoch,
                    responseHandler.toCallback(ctx) );
        } else {
            long bufferSize = buf.limit();
            dispatcher.schedule(new TruncateAndWriteTask(this,
                    capability.getFileId(),
                    responseHandler, capability, expectedVersion, durable, newEofSize,
                    oldEofSize, truncateLog, blockData, buf, ecOptions, last, epoch,
                    bufferSize));
        }
    }

    /**
     * Writes the object that becomes the new end of file and applies the truncation in one
     * writeAndTruncate call, then saves the truncate log. Epoch, version, quota, expected-version
     * and checksum checks all run before TruncateLogValidator, so the validator is only reached
     * once those pass. Here the last flag, not a release flag, drives flushing, and the buffer is
     * always freed in the finally block.
     */
    final void truncateAndWriteExecute(CapabilityRequest capability, long expectedVersion,
            boolean durable, long newEofSize, long oldEofSize, List truncateLog,
            BlockWriteData blockData, ReusableBuffer buf, EcOptions ecOptions,
            boolean last, int epoch, ResultHandler handler) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "storage truncate and write execute file (f:%s o:%d v:%d exp:%d)",
                capability.getFileId(), blockData.getObjectNumber(), blockData.getObjectVersion(), expectedVersion);

        try {
            deviceStats.startOperation();
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if( checkPrimaryEpoch( epoch, d, handler ))
            {
                return;
            }

            assert buf != null;
            assert buf.position() == 0;
            assert buf.limit() <= d.getFileMetadata().getObjectSizeBytes() : buf.limit() + " > "
                    + d.getFileMetadata().getObjectSizeBytes();

            long oldObjectVersion = d.getObjectVersion(blockData.getObjectNumber());
            // A stale write is answered with success(null), with a flush if last is set. This
            // branch has no expected-version conflict test, unlike writeToObject, so a newer
            // stored version never becomes an error here.
            if (oldObjectVersion > blockData.getObjectVersion()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "dropped object write due to outdated version: stored:%d received:%d",
                        oldObjectVersion, blockData.getObjectVersion());
                if (last) {
                    d.flush();
                }
                handler.succeed(null);
                return;
            }

            // Like the plain write, the quota check keys on `last`.
            if(last && capability.isOutOfQuota() && d.getLastObjectNumber() < blockData.getObjectNumber()) {
                deviceStats.countOutOfQuota();
                handler.fail(quotaExceededResponse);
                return;
            }

            if (expectedVersion > -1) {
                if (expectedVersion > 0 && expectedVersion != oldObjectVersion) {
                    handler.fail(RpcChecks.versionMismatchError(blockData.getObjectNumber(),
                            expectedVersion,
                            oldObjectVersion));
                    return;
                } else if (expectedVersion == 0 && oldObjectVersion > 0) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "implicit delete object (f:%s d:%s o:%d v:%d)",
                            capability.getFileId(), deviceStats.getDeviceId(),
                            blockData.getObjectNumber(), oldObjectVersion);
                    d.zeroObject(blockData.getObjectNumber(), ecOptions != null && ecOptions.isRepairOverwrite());
                }
            }

            RequestTrace.logLine("StorageOperations:startWriteAndTruncate");

            int errorBlock = ChecksumUtil.findChecksumMismatch(blockData, buf,
                    capability.getFileLayout().getCrcType(), capability.getFileId(),
                    capability.getFileLayout().getBlockSizeBytes(),
                    capability.getFileLayout().getPersistentFormat() !=
                            FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH);
            if (errorBlock != -1) {
                buf.checkBufferNotFreed();
                deviceStats.countChecksumMismatch();
                handler.fail(
                        RpcChecks.corruptDataError("Checksum mismatch in truncate new EoF object# %d block# %d",
                                blockData.getObjectNumber(), errorBlock));
                return;
            }

            // Runs before writeAndTruncate, so anything it throws is reported through
            // handleFailure before the file changes.
            TruncateLogValidator.validate(capability, truncateLog);
            // An empty log makes this a plain write and it is timed as one; otherwise the whole
            // step counts toward truncate latency. Unlike in writeToObject, the chosen timer is
            // started explicitly here.
            final LatencyTimer timer = truncateLog.isEmpty() ?
                    deviceStats.writeTimer() :
                     deviceStats.truncateTimer();
            timer.start();
            final GlobalTypes$OSDWriteResponse result =
                    d.writeAndTruncate(newEofSize, oldEofSize, blockData, buf, ecOptions);
            timer.stop();
            capability.updateFileSize(result.getSizeInBytes());

            // The log is saved only after the data and size change succeeded, and only when it has
            // entries.
            if (!truncateLog.isEmpty()) {
                d.saveTruncateLog(truncateLog);
            }

            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "wrote to disk (f:%s o:%d v:%d d:%s t:%d)",
                        capability, blockData.getObjectNumber(),
                        blockData.getObjectVersion(), deviceStats.getDeviceId());
            }

            deviceStats.addBytesWritten(buf.limit());

            if (last) {
                d.flush();
            }

            handler.succeed(result);
        } catch (Throwable t) {
            handleFailure(capability, "truncateAndWrite", t, handler);
        } finally {
            deviceStats.finishOperation();
            BufferPool.free(buf);
        }
    }

    /**
     * Entry for the first write of a file through the fast-write path. needsFileOpen depends only
     * on whether the EC options mark all objects restored. Dispatch follows write: inline on the
     * stage thread, otherwise an InitialFastWriteTask carrying the buffer's remaining size.
     */
    @Override
    public void initialFastWrite(CapabilityRequest capability, BlockWriteData blockData,
            boolean durable, boolean verify, boolean last, ReusableBuffer buffer,
            EcOptions ecOptions, ResponseHandler responseHandler, OperationContext ctx) {
        RequestTrace.logLine("StorageStage:initialFastWrite");

        assert buffer != null;
        assert buffer.remaining() > 0;

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "storage initial fast write file (f:%s o:%d v:%d exp:%d)", capability.getFileId(),
                    blockData.getObjectNumber());
        }
        final boolean needsFileOpen = isInitialWrite(ecOptions);
        // Same reduction as in write: only the stage-thread test decides whether the write runs
        // inline.
        if (ctx.isStageThread() || (!needsFileOpen && ctx.isStageThread()) ) {
            initialFastWriteExecute(capability, blockData, durable, verify, last,
                    buffer, ecOptions, responseHandler.toCallback(ctx));
        } else {
            long bufferSize = buffer.remaining();
            dispatcher.schedule(new InitialFastWriteTask(this, new ResponseErrorHandler(responseHandler, needsFileOpen),
                    capability, blockData, durable, verify, last, buffer, ecOptions,
                    bufferSize, needsFileOpen));
        }
    }

    /**
     * Admits the write only on a pristine file: size 0, no primary epoch, no stored version for
     * the object, and no truncate epoch. The block's own version must pass
     * FastWriteVersionFactory.isValidVersion. The data then goes through writeToObject with
     * expected version -1, no release, verification on, truncate epoch 0 and no response template.
     */
    private void initialFastWriteExecute(CapabilityRequest capability, BlockWriteData blockData,
            boolean durable, boolean verify, boolean last, ReusableBuffer buffer,
            EcOptions ecOptions, ResultHandler handler) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "storage initial fast write execute file  (f:%s o:%d v:%d exp:%d)", capability.getFileId(),
                    blockData.getObjectNumber());
        }

        // Expect (particular) version
        final long expectedVersion = blockData.getObjectVersion();

        try {
            deviceStats.startOperation();
            // An invalid version throws inside the try, so it is reported through the handler and
            // the buffer is freed.
            Preconditions.checkArgument(FastWriteVersionFactory.isValidVersion(expectedVersion),
                    "Initial fast write with invalid version: " + expectedVersion);
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            RequestTrace.logLine("StorageOperations:fileOpen");

            // The snapshot size is copied into the capability before any refusal, so even a
            // rejected request refreshes the capability's size.
            final FileSizeState currentFileSize = d.snapshot();
            capability.updateFileSize(currentFileSize.sizeResponse.getSizeInBytes());

            if (currentFileSize.sizeResponse.getSizeInBytes() > 0) {
                // no initial fast write if file stats are already > 0 and object writes
                // should be used instead.
                handler.fail(nonEmptyFileRejected);
                return;
            }
            // Any stored primary epoch above 0 refuses the write with primaryResetRejected.
            if (d.getPrimaryEpoch() > 0) {
                handler.fail(primaryResetRejected);
                return;
            }

            final long existingVersion = d.getObjectVersion(blockData.getObjectNumber());
            // Any stored version blocks the write. Only when the epoch extracted from that version
            // is 0, the case the log message attributes to a preceding initial fast write, is the
            // clash counted and logged at error level.
            if (existingVersion > 0) {
                // no initial fast write if object already exists.

                if (EpochCounter.extractEpoch(existingVersion) == 0) {
                    // Log failed fast write initiation.
                    deviceStats.countFastWriteConflict();
                    Logging.logMessage(Logging.LEVEL_ERROR, this,
                            "Initial fast write failed because of a preceding initial fast write (f:%s;o:%d;ov:%d).",
                            capability.getFileId(), blockData.getObjectNumber(), existingVersion);
                }
                handler.fail(existingObjectRejected);
                return;
            }
            // Tested last; a truncate epoch above 0 in the metadata means the file has prior
            // truncates.
            if (d.getFileMetadata().getTruncateEpoch() > 0) {
                handler.fail(priorTruncatesRejected);
                return;
            }

            // Passing -1 turns off the expected-version checks in writeToObject. The stored
            // version was just found to be 0, so the stale-version branch cannot trigger either.
            writeToObject(capability, d, blockData, -1, durable, verify,
                    last, false, false,
                    0, buffer, ecOptions, null, handler);

        } catch (Throwable t) {
            handleFailure(capability, "initialFastWrite", t, handler);
        } finally {
            deviceStats.finishOperation();
            BufferPool.free(buffer);
        }

    }

    /**
     * Inline reads pass inconsistent false, and maxOutBufferSize goes into readExecute's
     * oldEofSize position. The queued ReadTask also receives the caller's context.
     */
    @Override
    public void read(CapabilityRequest capability, long objectNumber, long maxOutBufferSize,
            int lockId, boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions ecOptions,
            GlobalTypes$OSDWriteResponse osdResponse, int epoch, ResponseHandler responseHandler,
            OperationContext ctx) {
        if (ctx.isStageThread()) {
            readExecute(capability, objectNumber, maxOutBufferSize, lockId, verifyCrc, false,
                    useCache, ecOptions, osdResponse, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new ReadTask(
                    this, capability.getFileId(), objectNumber,
                    responseHandler,
                    capability, objectNumber, maxOutBufferSize, lockId,
                    verifyCrc, useCache, ecOptions, osdResponse, epoch, ctx));
        }
    }

    /**
     * Serves consistent reads and the non-checking branch of inconsistentReadExecute. The latter
     * passes inconsistent true, no EC options and epoch 0. The long size argument is narrowed to
     * int for FileOnDisk.read. Corruption is logged with its version, block and both checksums,
     * counted, and returned as a corrupt-data error. It bypasses handleFailure, so no close is
     * attempted.
     */
    void readExecute(CapabilityRequest capability, long objectNumber, long oldEofSize,
            int lockId, boolean verifyCrc, boolean inconsistent, boolean useCache,
            STORAGESERVICE$ReadEcOptions ecOptions, GlobalTypes$OSDWriteResponse osdResponse, int epoch,
            ResultHandler handler) {
        try {
            deviceStats.startOperation();
            // The timer starts before the file is opened, so open time counts toward read latency.
            // The returned lock may be null and is stopped only after a successful read.
            final ThreadLock tl = deviceStats.startReadTimer(lockId);
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());
            if (checkPrimaryEpoch(epoch, d, handler)) {
                return;
            }

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "read (f:%s o:%d)", capability, objectNumber);

            ObjectReadResult result = d.read(objectNumber, (int) oldEofSize, lockId, verifyCrc,
                    inconsistent, useCache, ecOptions, osdResponse,
                    deviceStats.readTimer());

            final long bytesRead = result.getDataLength();
            // Bytes read are counted from the data length of the result.
            deviceStats.addBytesRead(bytesRead);

            if (tl != null) {
                tl.stop();
            }
            assert (result != null);
            handler.succeed(result);
        } catch (ReadCorruptionException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted object on disk (f:%s o:%d v:%d, block:%d, " +
                    "expected/actual checksum: %d/%d)",
                    capability, objectNumber,
                    e.getObjectVersion(), e.getBlockNumber(), e.getExpectedChecksum(), e.getActualChecksum());
            deviceStats.countCorruptedObject();
            handler.fail(RpcChecks.corruptDataError(e.toString()));
        } catch (Throwable t) {
            handleFailure(capability, "read", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void inconsistentRead(CapabilityRequest capability, long objectNumber, long maxOutBufferSize,
            int lockId, boolean verifyCrc, boolean checkAccessMode, boolean useCache,
            GlobalTypes$OSDWriteResponse osdResponse, FILEDATAMODEL$FileAccessCapability$Mode accessMode,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            inconsistentReadExecute(capability, objectNumber, maxOutBufferSize, lockId, verifyCrc,
                    checkAccessMode, useCache, osdResponse, accessMode,
                    responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new InconsistentReadTask(
                    this, capability.getFileId(), objectNumber,
                    responseHandler,
                    capability, objectNumber, maxOutBufferSize, lockId,
                    verifyCrc, checkAccessMode, useCache, osdResponse,
                    accessMode));
        }
    }

    /**
     * With checkAccessMode set, no data is read. The file's frozen state must match the capability
     * mode, and the result holds only the object's stored version and the current size response.
     * For example, a frozen file succeeds with READ_ONLY_FROZEN but fails with FILE_IS_FROZEN
     * under any other mode. An unfrozen file fails with FILE_IS_NOT_FROZEN under READ_ONLY_FROZEN.
     */
    final void inconsistentReadExecute(CapabilityRequest capability, long objectNumber,
            long oldEofSize, int lockId, boolean verifyCrc, boolean checkAccessMode, boolean useCache,
            GlobalTypes$OSDWriteResponse osdResponse, FILEDATAMODEL$FileAccessCapability$Mode accessMode,
            ResultHandler handler) {
        if (checkAccessMode) {
            try {
                deviceStats.startOperation();
                final FileOnDisk d = capability.openFile(fileTable);
                deviceStats.markFileOpened(capability.getFileId());

                if (d.isFrozen()) {
                    if (accessMode != FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN) {
                        throw new ErrorResponseException(RPC$ErrorType.FILE_IS_FROZEN,
                                "File %s is frozen and can only be accessed using a " +
                                        "capability of mode %s.",
                                capability.getFileId(), FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN);
                    }
                } else {
                    if (accessMode == FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY_FROZEN) {
                        throw new ErrorResponseException(RPC$ErrorType.FILE_IS_NOT_FROZEN,
                                "File %s is not frozen, but assumed frozen by the client.",
                                capability.getFileId());
                    }
                }

                // getResponse supplies the size without a snapshot; it is copied into the
                // capability as on the other paths.
                final GlobalTypes$OSDWriteResponse osdSizeResponse = d.getResponse();
                capability.updateFileSize(osdSizeResponse.getSizeInBytes());
                handler.succeed(new ObjectReadResult(d.getObjectVersion(objectNumber), osdSizeResponse));
            } catch (Throwable t) {
                handleFailure(capability, "inconsistentRead", t, handler);
            } finally {
                deviceStats.finishOperation();
            }
        } else {
            // Without the mode check this becomes a full read flagged inconsistent. Epoch 0 turns
            // off the stale-epoch test, and no EC options are passed.
            readExecute(capability, objectNumber, oldEofSize, lockId, verifyCrc, true, useCache,
                    null, osdResponse, 0, handler);
        }
    }

    @Override
    public void getEcState(CapabilityRequest capability, boolean full, int epoch,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            getEcStateExecute(capability, full, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new GetEcStateTask(this, capability.getFileId(),
                    responseHandler,
                    capability, full, epoch));
        }
    }

    /**
     * Opens the file, rejects stale epochs, and returns FileOnDisk's EC state snapshot, with full
     * passed through unchanged.
     */
    private void getEcStateExecute(CapabilityRequest capability, boolean full, int epoch, ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, d, handler)) {
                return;
            }

            final EcStateSnapshot ecState = d.getEcState(full );

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "retrieved EC state (%s) for file (f:%s)", ecState,
                    capability);
            handler.succeed(ecState);
        } catch (Throwable t) {
            handleFailure(capability, "getEcState", t, handler);
        } finally {
            deviceStats.finishOperation();
        }

    }

    @Override
    public void commitEcState(CapabilityRequest capability, long newCommitId, boolean full,
            boolean lockWhileCommitting, int epoch, ResponseHandler responseHandler,
            OperationContext ctx) {
        if (ctx.isStageThread()) {
            commitEcStateExecute(capability, newCommitId, full, lockWhileCommitting, epoch,
                    responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new CommitEcStateTask(this, capability.getFileId(), responseHandler,
                    capability, newCommitId, full, lockWhileCommitting, epoch));
        }
    }

    /**
     * The handler receives whatever commitEcState returns. Both full and lockWhileCommitting are
     * passed through unchanged after the epoch test.
     */
    private void commitEcStateExecute(CapabilityRequest capability, long newCommitId, boolean full,
            boolean lockWhileCommitting, int epoch, ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, d, handler)) {
                return;
            }
            handler.succeed(d.commitEcState(newCommitId, full, lockWhileCommitting));
        } catch (Throwable t) {
            handleFailure(capability, "commitEcState", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void localUpdateEcObjectCommitId(CapabilityRequest capability, long objectNumber,
            long expectedCurrentCommitId, long expectedCurrentBlockOffset, long newCommitId,
            int epoch, ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            localUpdateEcObjectCommitIdExecute(capability, objectNumber, expectedCurrentCommitId,
                    expectedCurrentBlockOffset, newCommitId, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new LocalUpdateEcObjectCommitIdTask(
                    this, capability.getFileId(), objectNumber,
                    responseHandler,
                    capability, objectNumber, expectedCurrentCommitId, expectedCurrentBlockOffset,
                    newCommitId, epoch));
        }
    }

    /**
     * A normal return from updateEcObjectCommitId is always answered with success(null). A
     * mismatch against the expected commit id or block offset can only be reported if that call
     * throws, which sends it to handleFailure.
     */
    private void localUpdateEcObjectCommitIdExecute(CapabilityRequest capability, long objectNumber,
            long expectedCurrentCommitId, long expectedCurrentBlockOffset, long newCommitId,
            int epoch, ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, d, handler)) {
                return;
            }
            d.updateEcObjectCommitId(objectNumber, expectedCurrentCommitId,
                    expectedCurrentBlockOffset, newCommitId);
            handler.succeed(null);
        } catch (Throwable t) {
            handleFailure(capability, "localUpdateEcObjectCommitId", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void syncFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx) {
        if (ctx.isStageThread()) {
            syncFileExecute(capability, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new SyncFileTask(this, capability.getFileId(),
                    responseHandler,
                    capability));
        }
    }

    /**
     * No epoch test on this path. The sync timer is stopped only when syncFile returns normally,
     * and the synced size is copied into the capability.
     */
    private void syncFileExecute(CapabilityRequest capability, ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final FileOnDisk d = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            final LatencyTimer timer = deviceStats.syncTimer();
            final GlobalTypes$OSDWriteResponse writeResult = d.syncFile();
            timer.stop();
            capability.updateFileSize(writeResult.getSizeInBytes());

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "synced file (f:%s)", capability);
            handler.succeed(writeResult);
        } catch (Throwable t) {
            handleFailure(capability, "sync", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void notifyCloseFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx) {
        if (ctx.isStageThread()) {
            notifyCloseFileExecute(capability, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new NotifyCloseFileTask(this, capability.getFileId(),
                    responseHandler,
                    capability));
        }
    }

    /**
     * Uses getOpenFile rather than openFile, so it never opens a file just to report a close. An
     * unknown file gets success(null) without any statistics bracketing. Otherwise it flushes and
     * returns the flush response.
     */
    final void notifyCloseFileExecute(CapabilityRequest capability, ResultHandler handler) {
        FileOnDisk d = capability.getOpenFile();
        if (d == null) {
            handler.succeed(null);
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "notifyCloseFile called for unknown file (f:%s)",
                        capability.getFileId());
            }
            return;
        }

        try {
            deviceStats.startOperation();
            final GlobalTypes$OSDWriteResponse writeResult = d.flush();
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "notify close (f:%s)", capability.getFileId());
            }
            handler.succeed(writeResult);
        } catch (Throwable t) {
            handleFailure(capability, "notifyCloseFile", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    /**
     * Returns TaskFuture.DONE when the close ran inline, otherwise the future of the queued
     * CloseFileTask, so a caller can wait on the close either way.
     */
    @Override
    public TaskFuture closeFile(CapabilityRequest capability, ResponseHandler responseHandler,
            OperationContext ctx) {
        if (ctx.isStageThread()) {
            closeFileExecute(capability, responseHandler.toCallback(ctx));
            return TaskFuture.DONE;
        } else {
            return dispatcher.schedule(new CloseFileTask(this, capability.getFileId(),
                    responseHandler,
                    capability));
        }
    }

    /**
     * closeFile(false) returns true when a file was actually closed. On false, the assertion
     * cross-checks that the statistics also show it closed. An IOException is logged, the file is
     * still marked closed in the statistics, and the error goes through reportFailure. The close
     * timer starts before startOperation and stops in the finally block on every path.
     */
    final void closeFileExecute(CapabilityRequest capability, ResultHandler handler) {
        final LatencyTimer t = deviceStats.closeTimer();
        try {
            deviceStats.startOperation();
            if (capability.closeFile(false)) {
                deviceStats.markFileClosed(capability.getFileId());
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "close (f:%s)",
                        capability.getFileId());
            } else {
                assert (!deviceStats.isFileOpen(capability.getFileId()));
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "closeFile called for unknown file (f:%s)",
                        capability.getFileId());
            }
            handler.succeed(null);
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "close was incomplete (f:%s) %s",
                    capability.getFileId(), e);
            deviceStats.markFileClosed(capability.getFileId());
            reportFailure(capability.getFileId(), "closeFile",
                    e, handler);
        } finally {
            deviceStats.finishOperation();
            t.stop();
        }
    }

    @Override
    public TaskFuture deleteOpenFile(CapabilityRequest capability,
            ResponseHandler responseHandler, OperationContext ctx) {
        // The handler is wrapped with the file id before the inline-or-queued choice, so both
        // paths answer through FileIdResponseHandler.
        responseHandler = wrapWithFileId(capability.getFileId(), responseHandler);
        if (ctx.isStageThread()) {
            deleteOpenFileExecute(capability, responseHandler.toCallback(ctx));
            return TaskFuture.DONE;
        } else {
            return dispatcher.schedule(new DeleteOpenFileTask(this, capability.getFileId(),
                    responseHandler, capability));
        }
    }

    /**
     * Closes the capability's file with true, then deletes through the file table using the
     * layout's persistent format and succeeds with the table's result. If the close throws
     * IOException, the file is marked closed and the exception is rethrown. deleteFile is then
     * skipped and the outer catch reports the failure. Failures use reportFailure directly,
     * without handleFailure's extra close.
     */
    private void deleteOpenFileExecute(CapabilityRequest capability, ResultHandler handler) {

        final LatencyTimer t = deviceStats.deleteTimer();
        // Unlike most methods here, the count starts outside the try; the finally block still
        // pairs it with finishOperation.
        deviceStats.startOperation();
        try {
            try {
                if (capability.closeFile(true)) {
                    deviceStats.markFileClosed(capability.getFileId());
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "closed file for deletion (f:%s)",
                            capability.getFileId());
                } else {
                    assert (!deviceStats.isFileOpen(capability.getFileId()));
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "deleting closed file (f:%s)",
                            capability.getFileId());
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "close file for deletion was incomplete (f:%s) %s",
                        capability.getFileId(), e);
                deviceStats.markFileClosed(capability.getFileId());
                throw e;
            }
            final Object result = fileTable.deleteFile(capability.getFileId(),
                    capability.getFileLayout().getPersistentFormat());
            handler.succeed(result);
        } catch (Throwable t2) {
            reportFailure(capability.getFileId(), "deleteOpenFile", t2, handler);
        } finally {
            deviceStats.finishOperation();
            t.stop();
        }
    }

    @Override
    public void deleteClosedFile(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResponseHandler responseHandler, OperationContext ctx) {
        responseHandler = wrapWithFileId(fileId, responseHandler);
        if (ctx.isStageThread()) {
            deleteClosedFileExecute(fileId, persistentFormat, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new DeleteClosedFileTask(this,
                    fileId,
                    responseHandler, fileId, persistentFormat));
        }
    }

    /**
     * Refuses while the statistics still record the file as open. Otherwise it deletes by id and
     * format without involving any capability.
     */
    private void deleteClosedFileExecute(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResultHandler handler) {
        final LatencyTimer t = deviceStats.deleteTimer();
        try {
            deviceStats.startOperation();
            if (deviceStats.isFileOpen(fileId)) {
                handler.fail(RpcChecks.error(
                        "storage file " + fileId + " is still in use"));
                return;
            }

            final Object result = fileTable.deleteFile(fileId, persistentFormat);
            handler.succeed(result);
        } catch (Throwable t2) {
            reportFailure(fileId, "deletedClosedFile", t2, handler);
        } finally {
            deviceStats.finishOperation();
            t.stop();
        }
    }

    @Override
    public void handleEpochRequest(EpochRequest request, int epoch, ResultHandler handler) {
        dispatcher.schedule(new EpochRequestTask(
                this,
                handler,
                epoch, request));
    }

    @Override
    public void setPrimaryEpoch(CapabilityRequest capability, int epoch,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            setPrimaryEpochExecute(capability, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new SetPrimaryEpochTask(this, capability.getFileId(),
                            responseHandler, capability, epoch));
        }
    }

    /**
     * Stores the new epoch only if it is not below the stored one: stored 5 accepts 5 or 7 and
     * refuses 3 through checkPrimaryEpoch. An epoch of 0 passes the check and is stored as is.
     * Success is reported before the debug log line.
     */
    private void setPrimaryEpochExecute(CapabilityRequest capability, int epoch, ResultHandler handler) {
        IoHandle ioHandle = null;
        try {
            deviceStats.startOperation();
            final FileOnDisk file = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, file, handler)) {
                return;
            }

            file.setPrimaryEpoch(epoch);

            handler.succeed(null);

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "stored primary epoch (f:%s me:%d)",
                    capability, epoch);
        } catch (Throwable t) {
            handleFailure(capability, "setPrimaryEpoch", t, handler);
        } finally {
            try {
                if (ioHandle != null) {
                    ioHandle.close();
                }
            } catch (Exception ioe) {
                Logging.logError(Logging.LEVEL_ERROR, this, ioe);
            }
            deviceStats.finishOperation();
        }
    }

    @Override
    public void truncateAndSaveLog(CapabilityRequest capability,
            STORAGESERVICEREPLICATION$TruncateRecord truncation, List truncateLog, EcOptions ecOptions,
            int epoch, ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            truncateAndSaveLogExecute(capability, truncation, truncateLog, ecOptions, epoch,
                    responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new TruncateAndSaveLogTask(this, capability.getFileId(),
                            responseHandler, capability, truncation,
                            truncateLog, ecOptions, epoch));
        }
    }

    /**
     * Applies an optional shrinking truncation from a record and always saves the truncate log
     * when nothing fails. The handler receives the new size response, or null when no truncation
     * was applied.
     */
    private void truncateAndSaveLogExecute(CapabilityRequest capability, STORAGESERVICEREPLICATION$TruncateRecord truncation,
            List truncateLog, EcOptions ecOptions, int epoch, ResultHandler handler) {
        try {
            // The argument checks run inside the try, so a missing log, or EC options without a
            // truncate record, is reported through handleFailure.
            RpcChecks.checkArgument(truncateLog != null, "TruncateAndSaveLog is missing a truncatelog.");
            RpcChecks.checkArgument(ecOptions == null || truncation != null,
                    "Truncate shrink EC options are only supported for the primary truncate shrink.");

            deviceStats.startOperation();
            final FileOnDisk file = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, file, handler)) {
                return;
            }

            TruncateLogValidator.validate(capability, truncateLog);

            GlobalTypes$OSDWriteResponse size = null;
            // Truncates only if there is a record and it either sets the size to 0 or is below the
            // current size. For example, with 10000 bytes stored, a record of 4096 truncates and a
            // record of 20000 leaves the data unchanged.
            if (truncation != null && (truncation.getFileSizeInBytes() == 0 ||
                    file.snapshot().sizeResponse.getSizeInBytes() >
                            truncation.getFileSizeInBytes())) {
                EcOptions savedEcOptions = null;
                if (ecOptions != null) {
                    // Explicit EC options must agree with the record: its commit id is either -1
                    // or equal to the options' commit id. Without explicit options, a record that
                    // has a commit id gets EcOptions built from it; otherwise none are passed.
                    RpcChecks.checkArgument(truncation.getEcCommitId() == -1 ||
                            truncation.getEcCommitId() == ecOptions.getCommitId(),
                            "Primary shrink options %s incompatible to truncate record %s",
                            ecOptions, truncation);
                    savedEcOptions = ecOptions;
                } else {
                    if (truncation.hasEcCommitId()) {
                        savedEcOptions = new EcOptions(truncation.getEcCommitId());
                    }
                }
                final LatencyTimer timer = deviceStats.truncateTimer();
                timer.start();
                size = file.truncateExtend(truncation.getFileSizeInBytes(),
                        truncation.getTruncateEpoch(),
                        truncation.getVersion(), truncation.getTruncatedObjectVersion(),
                        savedEcOptions);
                timer.stop();
                capability.updateFileSize(size.getSizeInBytes());
            }

            // Saved on every path that reaches here, whether or not a truncation happened.
            file.saveTruncateLog(truncateLog);

            handler.succeed(size);
        } catch (Throwable t) {
            handleFailure(capability, "truncateAndSaveLog", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void truncateExtend(CapabilityRequest capability, long objectNumber, long oldEofSize,
            long stripeWidth, long newFileSize, EcOptions ecOptions, int epoch,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            truncateExtendExecute(capability, objectNumber, oldEofSize, stripeWidth,
                    newFileSize, ecOptions, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new TruncateExtendTask(
                    this, capability.getFileId(), responseHandler,
                    capability, objectNumber, oldEofSize, stripeWidth,
                    newFileSize, ecOptions, epoch));
        }
    }

    /**
     * Truncates through file.truncate with the object number, old end of file, stripe width and
     * target size, and returns the ObjectReadResult. The capability size is set to the requested
     * size rather than read back, and the assertion checks that the file agrees. Corruption is
     * handled as in readExecute.
     */
    private void truncateExtendExecute(CapabilityRequest capability, long objectNumber, long oldEofSize,
            long stripeWidth, long newFileSize, EcOptions ecOptions, int epoch, ResultHandler handler) {
        try {
            deviceStats.startOperation();

            final FileOnDisk file = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, file, handler)) {
                return;
            }

            Logging.logMessage(Logging.LEVEL_DEBUG, this, "truncate extend to %d (f:%s)", newFileSize, capability);

            final LatencyTimer timer = deviceStats.truncateTimer();
            timer.start();
            final ObjectReadResult result = file.truncate(objectNumber,
                    oldEofSize, stripeWidth, newFileSize, ecOptions);
            timer.stop();
            capability.updateFileSize(newFileSize);
            assert (result != null);
            assert (file.getResponse().getSizeInBytes() == newFileSize);
            handler.succeed(result);

        } catch (ReadCorruptionException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Corrupted object on disk (f:%s o:%d v:%d, block:%d, " +
                    "expected/actual checksum: %d/%d)",
                    capability, e.getObjectNumber(), e.getObjectVersion(), e.getBlockNumber(),
                    e.getExpectedChecksum(), e.getActualChecksum());
            deviceStats.countCorruptedObject();
            handler.fail(RpcChecks.corruptDataError(e.toString()));
        } catch (Throwable t) {
            handleFailure(capability, "truncateExtend", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void getFileSize(CapabilityRequest capability, int epoch,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "getFileSize (f:%s)",
                    capability.getFileId());
        }
        if (ctx.isStageThread()) {
            getFileSizeExecute(capability, epoch, responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new GetFileSizeTask(this, capability.getFileId(), responseHandler,
                    capability, epoch));
        }
    }

    /**
     * Returns the whole FileSizeState snapshot after refreshing the capability from it. Failures
     * go straight to reportFailure, so a FileNotFoundException here does not close the
     * capability's file.
     */
    private void getFileSizeExecute(CapabilityRequest capability, int epoch, ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final FileOnDisk file = capability.openFile(fileTable);
            deviceStats.markFileOpened(capability.getFileId());

            if (checkPrimaryEpoch(epoch, file, handler)) {
                return;
            }

            final FileSizeState state = file.snapshot();
            capability.updateFileSize(state.sizeResponse.getSizeInBytes());
            handler.succeed(state);

        } catch (Throwable t) {
            reportFailure(capability.getFileId(), "getFileSize", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    @Override
    public void getFileMetadata(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResponseHandler responseHandler, OperationContext ctx) {
        if (ctx.isStageThread()) {
            getFileMetadataExecute(fileId, persistentFormat,
                    responseHandler.toCallback(ctx));
        } else {
            dispatcher.schedule(new GetFileMetadataTask(this, fileId, -20L,
                    responseHandler, fileId, persistentFormat));
        }
    }

    /**
     * A null from readMetadata and a FileNotFoundException both give the same not-found error.
     * FileNotFoundException has to be caught before its superclass IOException, or missing files
     * would be reported as unreadable. Other throwables go through reportFailure.
     */
    private void getFileMetadataExecute(String fileId, FILEDATAMODEL$PersistentFormat persistentFormat,
            ResultHandler handler) {
        try {
            deviceStats.startOperation();
            final Storage$FileVersionMetadata metadata = fileTable.readMetadata(fileId,
                    persistentFormat);
            if (metadata == null) {
                handler.fail(RpcChecks.notFound(
                        "No metadata for file (f:" + fileId + ")"));
            } else {
                handler.succeed(metadata);
            }
        } catch (FileNotFoundException e) {
            handler.fail(RpcChecks.notFound(
                    "No metadata for file (f:" + fileId + ")"));
        } catch (IOException e) {
            handler.fail(RpcChecks.getErrorResponse(RPC$ErrorType.ENTITY_UNREADABLE,
                    "Reading metadata for file (f:" + fileId + ") failed: " + e));
        } catch (Throwable t) {
            reportFailure(fileId, "getFileMetadata", t, handler);
        } finally {
            deviceStats.finishOperation();
        }
    }

    /**
     * Builds the per-device file table and then the stage. The metric tags are the device id tag
     * and the device's metric qualifier, and the iteration tag joins them with a comma. For
     * example, id d7 with qualifier q1 gives device-id=d7,q1.
     */
    public static StorageStage create(StorageContext store, String deviceId,
            DeviceConfig device, ChecksumUtil checksumUtil,
            Scheduler2 dispatcher, VersionCache versionCache,
            DeviceStats deviceStats, Throttle throttle) {
        final String[] metricTags = new String[] { deviceIdPrefix + deviceId,
                device.getMetricQualifier() };
        final String iterationTag = String.join(",", metricTags);
        final DeviceFileTable fileTable = new DeviceFileTable(
                store, device.getDeviceClass(), metricTags, iterationTag);
        return new StorageStage(dispatcher, store, fileTable, versionCache, checksumUtil, deviceStats, throttle, device);
    }

    @Override
    public void updateEcObject(CapabilityRequest capability, long objectNumber, long oldEofSize,
            long expectedCommitId, EcOptions ecOptions, ResultHandler handler) {
        // Always queued as an UpdateEcObjectTask; this operation has no inline path.
        dispatcher.schedule(new UpdateEcObjectTask(this, handler, capability, objectNumber, oldEofSize,
                handler, expectedCommitId, ecOptions));
    }

    @Override
    public void writeEcShard(String fileId, ObjectRange objectRange, long startBlock, int shardIndex, long shardSize){
        // Runs on the caller's thread with no statistics bracketing or error conversion. It looks
        // up the EC file for the id and object range on each call, and anything thrown reaches the
        // caller.
        fileTable.getEcFile(fileId, objectRange).writeShard( startBlock,  shardIndex,  shardSize);
    }

    @Override
    public void truncateFile(String fileId, long size) throws IOException {
        // Truncates to the given size under the fixed V1_METADATA_FILE format; an IOException
        // propagates to the caller.
        fileTable.truncate(fileId, FILEDATAMODEL$PersistentFormat.V1_METADATA_FILE, size);
    }

    @Override
    public void updateEcRecord(String fileId, ObjectRange objectRange, long offset, int ecRecordSize) {
        // Like writeEcShard, this and the two methods below act directly on the EC file looked up
        // for the id and range, on the caller's thread.
        fileTable.getEcFile(fileId, objectRange).updateEcRecord(offset, ecRecordSize);
    }

    @Override
    public void finishFile(String fileId, ObjectRange objectRange) throws IOException {
        fileTable.getEcFile(fileId, objectRange).finish();
    }

    @Override
    public void setFileSize(String fileId, ObjectRange objectRange, long sizeInBytes) {
        fileTable.getEcFile(fileId, objectRange).setFileSize(sizeInBytes);
    }

    /**
     * True only for non-null options marked all-objects-restored; null options give false.
     */
    public static boolean isInitialWrite(EcOptions ecOptions) {
        return ecOptions != null && ecOptions.isAllObjectsRestored();
    }

    /**
     * Turns a failure into an error response. For a FileNotFoundException it first closes the
     * capability's file with true and clears the open mark in the statistics if the close reported
     * a file or itself failed.
     */
    private void handleFailure(CapabilityRequest capability, String op, Throwable t,
            ResultHandler handler) {
        if (t instanceof FileNotFoundException) {
            boolean closedDeferred;
            try {
                closedDeferred = capability.closeFile(true);
            } catch (Throwable t1) {
                // A close that throws is treated as closed, so the statistics do not keep the file
                // marked open.
                closedDeferred = true;
            }
            if (closedDeferred) {
                deviceStats.markFileClosed(capability.getFileId());
            }
        }
        reportFailure(capability.getFileId(), op, t, handler);

    }

    private void reportFailure(String fileId, String op, Throwable t, ResultHandler handler) {
        // deviceStats converts the throwable into an error response carrying the file id and
        // operation name.
        final RPC$RPCHeader$ErrorResponse response = deviceStats.toErrorResponse(fileId, op, t);
        handler.fail(response);
    }

    /**
     * Returns true after failing the handler with staleEpochError when the request's epoch is
     * below the stored primary epoch; epoch 0 always passes. For example, with stored 5, epoch 3
     * is refused and epochs 5 and 7 continue. Reading the stored epoch may throw IOException.
     */
    private boolean checkPrimaryEpoch(int epoch, FileOnDisk file, ResultHandler handler)
            throws IOException {
        if (epoch != 0 && epoch < file.getPrimaryEpoch()) {
            handler.fail(staleEpochError);
            return true;
        }
        return false;
    }

    private static ResponseHandler wrapWithFileId(String fileId,
            ResponseHandler responseHandler) {
        // Builds a fresh FileIdResponseHandler around the given handler and file id on each call.
        return new FileIdResponseHandler(responseHandler, fileId);
    }

    // Local steps of the replicated operations (QuorumReplicator), in the forms it calls them.

    /** The local write of a replicated update; remoteVersion is the expected object version. */
    public void writeUpdate(CapabilityRequest capability, BlockWriteData blockData, long objectOffset,
            boolean altersFileSize, boolean isTruncateWrite, boolean durable, boolean checkForDataConflict,
            boolean isReorderableWrite, long remoteVersion, ReusableBuffer buffer, EcOptions ecOptions,
            GlobalTypes$OSDWriteResponse expectedResponse, int epoch, ResultHandler handler, OperationContext ctx) {
        // Maps onto write as follows: remoteVersion becomes the expected version and
        // checkForDataConflict the verify flag. last is true and releaseAfter false. Verification
        // is skipped exactly when the buffer is null, and the truncate epoch is 0.
        write(capability, blockData, remoteVersion, durable, checkForDataConflict, true, false, buffer == null,
                0, buffer, ecOptions, expectedResponse, epoch, ResponseHandler.fromCallback(handler), ctx);
    }

    public void updateEcCommitId(CapabilityRequest capability, long objectNumber, long objectOffset,
            long objectVersion, long newCommitId, int epoch, ResultHandler handler, OperationContext ctx) {
        // Passes objectVersion in the expected-current-commit-id position and objectOffset as the
        // expected block offset.
        localUpdateEcObjectCommitId(capability, objectNumber, objectVersion, objectOffset, newCommitId, epoch,
                ResponseHandler.fromCallback(handler), ctx);
    }

    /** The size state of the file. */
    public void getFileState(CapabilityRequest capability, int epoch, ResponseHandler responseHandler,
            OperationContext ctx) {
        // Same request as getFileSize; the handler receives a FileSizeState.
        getFileSize(capability, epoch, responseHandler, ctx);
    }

    public void getBackupState(CapabilityRequest capability, int epoch, ResponseHandler responseHandler,
            OperationContext ctx) {
        // Requests the EC state with full set to false.
        getEcState(capability, false, epoch, responseHandler, ctx);
    }
}
