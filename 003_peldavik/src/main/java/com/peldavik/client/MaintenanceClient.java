/*
 * Schedules background maintenance work against one JniClient. Each enqueue method passes its
 * callback through taskTable.guardFuture, builds an operation and hands it to runTask. runTask
 * submits an AsyncJniTask to the prioritized executor only while the task name is enabled.
 * submitTask records each future in runningTasks under this object's lock, and removeTask or
 * removeSecondaryTask drop it and count a completion. The two submit methods instead send their
 * tasks straight to the LocalRequestScheduler. getItems reports counts and rates as a status row,
 * and close stops the executor before releasing the native client.
 */
package com.peldavik.client;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.RateMeter;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$ImplicitLockingMode;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$IoPriority;
import com.peldavik.proto.FILEDATAMODEL$IoPolicy$LockScope;
import com.peldavik.proto.FILEDATAMODEL$LostLockBehavior;
import com.peldavik.proto.FILEDATAMODEL$ModeOverride;
import com.peldavik.proto.FILEDATAMODEL$PageCacheMode;
import com.peldavik.proto.FILEDATAMODEL$RpcRetryMode;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.statuspage.ListSource;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** Implements various methods used by background tasks. */
public class MaintenanceClient implements ListSource, Closeable {
    private static final String jniPrefix = "jni=";
    private static final String dotSeparator = ".";

    /**
     * The default is the toString() form of INFINITELY, so the setting holds an enum name as text.
     */
    public static final StringConstant retryBehaviorSetting =
            new StringConstant("maintenance.client.retryBehavior", RetryOptions$RetryBehavior.INFINITELY.toString());
    /**
     * The default is half the cores reported by CpuPinning, using integer division: 7 cores give
     * 3, and a single core gives 0, which computeThreadCount still raises to 1 thread.
     */
    public static final IntegerConstant maxJniThreadsSetting = new IntegerConstant("maintenance.client.maxJniThreads",
        CpuPinning.getAvailableCores().length / 2);
    /**
     * Per-thread cache budgets that computeThreadCount divides the cache size by: 50 MiB for the
     * metadata service here, and 100 MiB for every other type in the next setting.
     */
    static final LongConstant metadataCachePerThreadSetting = new LongConstant("metadata.maintenance.client.cachePerThread", 50 * 1024 * 1024L);
    static final LongConstant otherCachePerThreadSetting = new LongConstant("other.maintenance.client.cachePerThread", 100 * 1024 * 1024L);

    static final LatencyMetric jniLatencyMetric =
            new LatencyMetric("/maintenance/jni_latency", "Total task service RPC latencies", LatencyMetric.DEFAULT_UNIT);
    static final Gauge jniInflightMetric =
            new Gauge("/maintenance/jni_inflight", Metrics$MetricDescription$Unit.NO_UNIT, "Current number of JNIs requests in flight.");

    /**
     * Its values come from errnoCodes, which collects every POSIXErrno number in sorted order with
     * 0 first.
     */
    static final Histogram jniErrnosMetric =
            new Histogram("/maintenance/jni_errnos", "Counters for the different POSIX error codes encountered by the maintenance JNI client.",
                    errnoCodes(),
                    Metrics$MetricDescription$Unit.NO_UNIT);

    /**
     * Serialized once, at class load, into protobuf bytes. It matches InteractiveFileClient's
     * policy except for RETRY_MAINTENANCE retries, a priority override of -2 instead of -3, and no
     * required EC parity being set.
     */
    static final byte[] maintenanceIoPolicy = FILEDATAMODEL$IoPolicy.newBuilder()
            .setSyncWrites(FILEDATAMODEL$ModeOverride.DISABLE_ALWAYS)
            .setDirectIo(FILEDATAMODEL$ModeOverride.DISABLE_ALWAYS)
            .setEnableClientChecksumComputationBeforeWrite(true)
            .setEnableClientChecksumVerificationAfterRead(true)
            .setEnableServerChecksumComputationBeforeWrite(true)
            .setEnableServerChecksumVerificationAfterRead(true)
            .setLostLockBehavior(FILEDATAMODEL$LostLockBehavior.LOST_LOCK_IO_ERROR)
            .setImplicitLockingMode(FILEDATAMODEL$ImplicitLockingMode.NO_LOCKING)
            .setEnableDirectWritebacks(false)
            .setNotifyDataserviceOnClose(true)
            .setKeepPageCacheMode(FILEDATAMODEL$PageCacheMode.FLUSH_ALWAYS)
            .setRpcRetryMode(FILEDATAMODEL$RpcRetryMode.RETRY_MAINTENANCE)
            .setLockScope(FILEDATAMODEL$IoPolicy$LockScope.GLOBAL)
            .setIoPriority(FILEDATAMODEL$IoPolicy$IoPriority.NORMAL_PRIORITY)
            .setIoPriorityOverride(-2)
            .setDeferWritebackAfterCloseUpToS(0L).build().toByteArray();

    /**
     * The task classes reach the native client through owner.nativeClient to issue their JNI
     * calls, and close releases it.
     */
    final JniClient nativeClient;
    /**
     * Set to OpenResponseHook.DEFAULT_HOOK when the five-argument constructor is used.
     */
    final OpenResponseHook openResponseHook;

    private final String clientId;
    private final PrioritizedExecutor executor;
    private final TaskExecutor taskTable;
    private final RateMeter completedTaskStats;
    private final RateMeter secondaryTaskStats;
    /**
     * Holds the futures of submitted jobs, keyed by the job's clientName. It counts queued as well
     * as executing jobs, so its size can exceed the executor's thread count. Every access happens
     * inside a method synchronized on this object, because HashMultimap is not thread-safe. As a
     * set multimap, it stores each name and future pair only once.
     */
    private final Multimap<String, Future> runningTasks;
    /**
     * Receives the operations from submitEcRebuildState and submitUpdateFileSize; these bypass the
     * executor and runningTasks.
     */
    private final LocalRequestScheduler dispatcher;
    private final String clientUuidString;

    public MaintenanceClient(
            String clientId,
            JniClient client, TaskExecutor taskTable,
            LocalRequestScheduler dispatcher,
            PrioritizedExecutor executor) {
        this(clientId, client, taskTable, dispatcher, executor, OpenResponseHook.DEFAULT_HOOK);
    }

    public MaintenanceClient(
            String clientId,
            JniClient client, TaskExecutor taskTable,
            LocalRequestScheduler dispatcher,
            PrioritizedExecutor executor,
            OpenResponseHook openResponseHook) {
        this.clientId = clientId;
        this.nativeClient = client;
        this.taskTable = taskTable;
        this.dispatcher = dispatcher;
        this.executor = executor;
        this.openResponseHook = openResponseHook;

        // The multimap and both meters start empty. removeTask feeds completedTaskStats and
        // removeSecondaryTask feeds secondaryTaskStats.
        this.runningTasks = HashMultimap.create();
        this.completedTaskStats = new RateMeter();
        this.secondaryTaskStats = new RateMeter();
        // Computed once. It is the client key handed to every IdSource.createTask call
        // below.
        this.clientUuidString = new ServiceUuid(client.getClientUuid()).toUuidString();
    }

    /**
     * Returns one row of six strings: client id, jobs in runningTasks, executor max threads,
     * completed rate, secondary rate, and the backlog max(running - maxThreads, 0). With 10 jobs
     * and 4 threads the backlog is 6; with 3 jobs it is 0. The method is synchronized so that it
     * reads runningTasks under the same lock the writers hold.
     */
    @Override
    public synchronized List getItems() {
        return Collections.singletonList(Arrays.asList(
                clientId,
                String.valueOf(runningTasks.size()),
                String.valueOf(executor.getMaxThreads()),
                String.valueOf(completedTaskStats.describeRate()),
                String.valueOf(secondaryTaskStats.describeRate()),
                String.valueOf(Math.max(runningTasks.size() - executor.getMaxThreads(), 0))));
    }

    public void enqueueCatchUpSegment(String taskName, String path,
                               long volumeVersion, long ttlSec,
                               Collection segments,
                               boolean isNonBlocking,
                               ResultHandler callback) {
        // guardFuture may return a replacement callback. On null, the task is dropped here and the
        // callback is never called; every enqueue method follows this same step.
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // Fixed arguments: 2 retries and isForced false. ttlSec is passed on as the task's
        // timeoutS.
        CatchUpSegmentTask operation = new CatchUpSegmentTask(this,
                "catchUpSegment", path, volumeVersion, 2, isNonBlocking, false,
                ttlSec, segments);
        runTask(taskName, operation, callback);
    }

    public void enqueueRebuildObject(String taskName, String path,
                                     long volumeVersion, long ttlSec, int objectIndex, long objectVersion,
                                     boolean isNonBlocking,
                                     ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // objectVersion is passed ahead of objectIndex, the reverse of this method's parameter
        // order.
        RebuildObjectTask operation = new RebuildObjectTask(this,
                "rebuildObject", path, volumeVersion, 2, isNonBlocking, false, ttlSec, objectVersion, objectIndex);
        runTask(taskName, operation, callback);
    }

    public void enqueueRebuildStripes(String taskName, String path,
                               long volumeVersion, long ttlSec,
                               Collection segments,
                               boolean isNonBlocking,
                               ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // Uses the same fixed retry count and isForced value as catch-up and consistency checks.
        RebuildStripesTask operation = new RebuildStripesTask(this,
                "rebuildStripes", path, volumeVersion, 2, isNonBlocking, false, ttlSec, segments);
        runTask(taskName, operation, callback);
    }

    public void enqueueCheckConsistency(String taskName, String path,
                                      long volumeVersion, long ttlSec,
                                      boolean isNonBlocking,
                                      ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        CheckConsistencyTask operation = new CheckConsistencyTask(this,
                "checkConsistency", path, volumeVersion, 2, isNonBlocking, false, ttlSec);
        runTask(taskName, operation, callback);
    }

    /**
     * Unlike the enqueue methods, this skips guardFuture and the isEnabled check and goes to the
     * dispatcher rather than the executor, so the job never appears in runningTasks. The request
     * comes from requestFactory.create, keyed by the operation type name, the file's global file
     * id bytes from its access capability, and this client's UUID string. The file is passed
     * between fromVersion and toVersion.
     */
    void submitEcRebuildState(String taskName, int retryNum, IdSource requestFactory,
                            MRCLOWLEVEL$openResponse file, ByteString rebuildTargets, long fromVersion, long toVersion,
                            ResultHandler callback) {
        GetEcRebuildStateTask operation = new GetEcRebuildStateTask(this,
                        taskName, retryNum, requestFactory.create(
                                QueuedOperationType.GET_EC_REBUILD_STATE.toString(),
                                file.getFileStorageDescriptor().getAccessCapability().getGlobalFileIdBytes(),
                                clientUuidString),
                rebuildTargets, fromVersion, file,toVersion);
        dispatcher.submit(operation, callback);
    }

    /**
     * Follows the same path as submitEcRebuildState, with the UPDATE_FILE_SIZE type, and passes
     * retryNum through unchanged.
     */
    void submitUpdateFileSize(String taskName,
                              int retryNum,
                              IdSource requestFactory,
                              MRCLOWLEVEL$openResponse file,
                              ByteString rebuildTargetVolume,
                              long fileSize,
                              ResultHandler callback) {
        UpdateFileSizeTask operation = new UpdateFileSizeTask(this,
                taskName, retryNum, requestFactory.create(
                        QueuedOperationType.UPDATE_FILE_SIZE.toString(),
                        file.getFileStorageDescriptor().getAccessCapability().getGlobalFileIdBytes(),
                        clientUuidString),
                rebuildTargetVolume, fileSize, file);
        dispatcher.submit(operation, callback);
    }

    /**
     * The guarded callback is wrapped by requestFactory.createTaskCallback, keyed by SYMLINK, by
     * the UTF-8 text of GlobalFileIdBytes.format(volumeUuid, originVersion), and by an endpoint
     * built from the volume UUID text.
     */
    public void enqueueSymlink(String taskName,
                               IdSource requestFactory,
                               ByteString parentPath,
                               ByteString name,
                               long originVersion,
                               ByteString volumeUuid,
                               ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        Operation operation = new SymlinkTask(this, "symlink", true, parentPath, name);
        ByteString globalFileIdBytes = GlobalFileIdBytes.format(volumeUuid, originVersion);

        runTask(taskName, operation, requestFactory.createTaskCallback(
                        QueuedOperationType.SYMLINK.toString(),
                        globalFileIdBytes.toStringUtf8(),
                        MaintenanceEndpoint.toEndpoint(volumeUuid.toStringUtf8()),
                        callback));
    }

    public void enqueueUnlinkByPath(String taskName,
                               IdSource requestFactory,
                               ByteString volumeUuid,
                               ByteString path,
                               long originVersion,
                               ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // isForced is false here, whereas enqueueRmdir passes true.
        PathTask operation = new UnlinkFileByAbsolutePathTask(this,
                "unlinkFileByAbsolutePath", volumeUuid, path, originVersion, false);
        ByteString globalFileIdBytes = GlobalFileIdBytes.format(volumeUuid, originVersion);

        runTask(taskName, operation, requestFactory.createTaskCallback(
                        QueuedOperationType.UNLINK_FILE.toString(),
                        globalFileIdBytes.toStringUtf8(),
                MaintenanceEndpoint.toEndpoint(volumeUuid.toStringUtf8()),
                callback));
    }

    public void enqueueUnlinkByParentAndName(String taskName,
                               IdSource requestFactory,
                               ByteString parentFileId,
                               long parentVersion,
                               ByteString name,
                               long originVersion,
                               ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // The parent file id's UTF-8 text acts as the volume UUID. It is passed to the task after
        // parentFileId and a null path, and it also builds the endpoint.
        String volumeUuid = parentFileId.toStringUtf8();
        PathTask operation = new UnlinkFileByParentAndNameTask(this,
                "unlinkFileByParentAndName", parentFileId, null, originVersion, false,
                volumeUuid, parentVersion, name);
        ByteString globalFileIdBytes = GlobalFileIdBytes.format(parentFileId, originVersion);

        runTask(taskName, operation, requestFactory.createTaskCallback(
                QueuedOperationType.UNLINK_FILE.toString(),
                globalFileIdBytes.toStringUtf8(),
                MaintenanceEndpoint.toEndpoint(volumeUuid),
                callback));
    }

    public void enqueueRmdir(String taskName,
                               IdSource requestFactory,
                               ByteString volumeUuid,
                               ByteString path,
                               long originVersion,
                               ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        PathTask operation = new RmdirTask(this, "rmdir", volumeUuid, path, originVersion, true);
        ByteString globalFileIdBytes = GlobalFileIdBytes.format(volumeUuid, originVersion);

        runTask(taskName, operation, requestFactory.createTaskCallback(
                QueuedOperationType.RMDIR.toString(),
                globalFileIdBytes.toStringUtf8(),
                MaintenanceEndpoint.toEndpoint(volumeUuid.toStringUtf8()),
                callback));
    }

    /**
     * localFileId serves both as the task's originVersion argument and in the global file id key.
     * RmdirByParentAndNameTask.perform ignores the volume, path and version it is built with and
     * uses only parentFileId, parentVersion and name.
     */
    public void enqueueRmdirByParentAndName(String taskName,
                                     IdSource requestFactory,
                                     ByteString parentFileId,
                                     long parentVersion,
                                     ByteString name,
                                     long localFileId,
                                     ResultHandler callback) {
        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        RmdirByParentAndNameTask operation = new RmdirByParentAndNameTask(this, "rmdirByParentAndName",
                parentFileId, null, localFileId, false, parentFileId, parentVersion, name);
        ByteString globalFileIdBytes = GlobalFileIdBytes.format(parentFileId, localFileId);

        runTask(taskName, operation, requestFactory.createTaskCallback(
                        QueuedOperationType.RMDIR.toString(),
                        globalFileIdBytes.toStringUtf8(),
                MaintenanceEndpoint.toEndpoint(parentFileId.toStringUtf8()),
                callback));
    }

    public void enqueueConditionalUnlink(String taskName,
                                         IdSource requestFactory,
                                         String path,
                                         long fileId,
                                         ByteString parentId,
                                         long expectedAtimeS,
                                         long expectedCtimeS,
                                         boolean unlink,
                                         ResultHandler callback) {
        // These assertions, which run only when assertions are enabled, reject negative expected
        // times before anything is queued.
        assert expectedAtimeS >= 0L : "expectedAtimeS must be >= 0, but was: " + expectedAtimeS;
        assert expectedCtimeS >= 0L : "expectedCtimeS must be >= 0, but was: " + expectedCtimeS;

        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // The task is built with isNonBlocking false, and the caller's unlink flag becomes its
        // isForced. The progress key comes from buildKey, and the endpoint comes from the path
        // string.
        ConditionalUnlinkTask operation = new ConditionalUnlinkTask(this,
                "conditionalUnlink", false, path, fileId, parentId,
                expectedAtimeS, expectedCtimeS, unlink);
        runTask(taskName, operation, requestFactory.createTaskCallback(
                QueuedOperationType.CONDITIONAL_UNLINK.toString(),
                buildKey(fileId, parentId),
                MaintenanceEndpoint.toEndpoint(path),
                callback));
    }

    public void enqueueConditionalRename(String taskName,
                                         IdSource requestFactory,
                                         String sourceFilePath,
                                         long fileId,
                                         ByteString parentFileId,
                                         long fileVersion,
                                         ByteString newName,
                                         boolean replaceFile,
                                         long expectedAtimeS,
                                         long expectedCtimeS,
                                         boolean isForced,
                                         boolean nonBlocking,
                                         ResultHandler callback) {
        assert expectedAtimeS >= 0L : "expectedAtimeS must be >= 0, but was: " + expectedAtimeS;
        assert expectedCtimeS >= 0L : "expectedCtimeS must be >= 0, but was: " + expectedCtimeS;

        callback = taskTable.guardFuture(taskName, callback);
        if (callback == null) {
            return;
        }

        // The third argument is false, while the caller's nonBlocking flag is passed last. The
        // progress key is buildKey(fileId, parentFileId), and the endpoint comes from the source
        // path.
        ConditionalRenameTask operation = new ConditionalRenameTask(this,
                "conditionalRename", false, sourceFilePath, fileId,
                parentFileId, fileVersion, newName, replaceFile,
                expectedAtimeS, expectedCtimeS, isForced, nonBlocking);
        runTask(taskName, operation, requestFactory.createTaskCallback(
                QueuedOperationType.CONDITIONAL_RENAME.toString(),
                buildKey(fileId, parentFileId),
                MaintenanceEndpoint.toEndpoint(sourceFilePath),
                callback));
    }

    /**
     * Joins the decimal file id and the owner's UTF-8 text with a dot: fileId 42 with owner bytes
     * "vol-a" gives "42.vol-a".
     */
    private static String buildKey(long fileId, ByteString ownerId) {
        return String.join(dotSeparator, String.valueOf(fileId), ownerId.toStringUtf8());
    }

    /**
     * The assertion expects the name to be disabled first, since runTask submits only while
     * taskTable reports the name enabled; otherwise new jobs could be added after the removal.
     * removeAll drops every future of that name from runningTasks, and each one is cancelled with
     * interruption allowed.
     */
    public synchronized void cancelTasks(String taskName) {
        assert !taskTable.isEnabled(taskName) : "Task " + taskName + " is still running.";
        for (Future task : runningTasks.removeAll(taskName)) {
            task.cancel(true);
        }
    }

    /**
     * Waits up to 60 seconds for queued jobs. The native client is released last, and only once
     * all jobs have ended, so that no job can still be using it.
     */
    @Override
    public void close() {
        executor.shutdown();
        boolean terminated = false;
        try {
            // If the orderly wait times out, shutdownNow is tried and a second wait follows, so
            // close can block for up to 120 seconds in total.
            terminated = executor.awaitTermination(60, TimeUnit.SECONDS);
            if (!terminated) {
                executor.shutdownNow();
                terminated = executor.awaitTermination(60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // terminated stays false here, so the interrupt flag is restored and the native client
            // is not released.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        if (terminated) {
            nativeClient.release();
        }
    }

    /**
     * Disabled task names are dropped silently, without calling the callback. A TaskFutureRunner
     * is started for every submitted job, with the job and its future. The
     * RejectedExecutionException is swallowed because submitTask has already failed the callback
     * with EAGAIN before throwing.
     */
    void runTask(String taskName, Operation operation, ResultHandler callback) {
        if (taskTable.isEnabled(taskName)) {
            try {
                AsyncJniTask job = new AsyncJniTask(this, taskName, operation, callback);
                Future<?> task = submitTask(job);
                new TaskFutureRunner(this, job, task).start();
            } catch (RejectedExecutionException ignored) {
                // the task was not queued
            }
        }
    }

    /**
     * The capacity check and the put run under one lock, so two concurrent submissions cannot both
     * pass the same check. Example: with 4 threads and 4 entries in runningTasks, a non-blocking
     * job fails with EAGAIN "NOT_QUEUED", while a blocking job is still submitted.
     */
    private synchronized Future<?> submitTask(AsyncJniTask task) {
        if (task.operation.isNonBlocking() && runningTasks.size() >= executor.getMaxThreads()) {
            task.callback.fail(
                    new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "NOT_QUEUED"));
            throw new RejectedExecutionException();
        } else {
            Future<?> future;
            try {
                future = executor.submit(task);
            } catch (RejectedExecutionException e) {
                task.callback.fail(
                        new DispatcherException(RPC$POSIXErrno.POSIX_ERROR_EAGAIN, "NOT_QUEUED"));
                throw e;
            }
            // The key is recorded only after a successful submit. It must match the taskName later
            // passed to removeTask or removeSecondaryTask; otherwise the entry stays and inflates
            // the running count and backlog.
            runningTasks.put(task.clientName, future);
            return future;
        }
    }

    /**
     * Removing a pair that is absent does nothing to the multimap, but the completion is still
     * counted.
     */
    synchronized void removeTask(String taskName, Future task) {
        runningTasks.remove(taskName, task);
        completedTaskStats.recordRequest();
    }



    /**
     * Works like removeTask but counts toward secondaryTaskStats, the fifth column of getItems.
     */
    final synchronized void removeSecondaryTask(String taskName, Future task) {
        runningTasks.remove(taskName, task);
        secondaryTaskStats.recordRequest();
    }

    /**
     * Divides the cache size by the per-thread budget and clamps the result between 1 and
     * maxJniThreadsSetting; 1 wins when that maximum is below 1. With default settings on 16
     * cores, 1 GiB for the metadata service gives 1073741824 / 52428800 = 20, capped to 8, and 40
     * MiB for the storage service gives 0, raised to 1. Every type other than METADATA_SERVICE
     * uses the second budget.
     */
    public static int computeThreadCount(long cacheBytes, DIRTYPES$ServiceOrDeviceType serviceType) {
        assert serviceType == DIRTYPES$ServiceOrDeviceType.METADATA_SERVICE
                || serviceType == DIRTYPES$ServiceOrDeviceType.STORAGE_SERVICE : "Unsupported service type: " + serviceType;
        long cachePerThread;
        switch (serviceType) {
            case METADATA_SERVICE: cachePerThread = metadataCachePerThreadSetting.get(); break;
            default: cachePerThread = otherCachePerThreadSetting.get(); break;
        }

        int calculated = (int)(cacheBytes / cachePerThread);
        int max = maxJniThreadsSetting.get();
        return Math.max(1, Math.min(calculated, max));
    }

    /**
     * Builds the histogram values from the number of every POSIXErrno, sorted ascending.
     */
    private static long[] errnoCodes() {
        RPC$POSIXErrno[] values = RPC$POSIXErrno.values();
        long[] longValues = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            longValues[i] = values[i].getNumber();
        }
        Arrays.sort(longValues);
        // The codes must start with 0:
        if (longValues[0] == 0) {
            return longValues;
        } else {
            // Prepend code 0
            long[] newValues = new long[longValues.length + 1];
            // The new array's first slot keeps its default 0, and the sorted codes shift one place
            // to the right: {1, 2, 5} becomes {0, 1, 2, 5}.
            System.arraycopy(longValues, 0, newValues, 1, longValues.length);
            return newValues;
        }
    }
}
