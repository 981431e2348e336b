/*
 * Serves the copy worker RPCs. startCopy registers a CopyTask under its copy id in copyHandles and
 * runs it on a short or long thread pool chosen by the estimated byte count, while cancelCopy,
 * getCopyStatus and getAllCopyJobs read task results from the same map. A result whose status is
 * neither QUEUED nor RUNNING is returned once and then its id is dropped, so the map holds running
 * tasks and finished results not yet fetched. A scheduled sweep drops finished results nobody
 * fetched within the cleanup range, and the shared ClientPool supplies the clients the tasks use.
 */
package com.peldavik.data.copyworker;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.Message;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.SslOptionsProvider;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.COPYWORKER$CancelCopyRequest;
import com.peldavik.proto.COPYWORKER$CancelCopyResponse;
import com.peldavik.proto.COPYWORKER$CancelCopyResponse$Builder;
import com.peldavik.proto.COPYWORKER$CopyEntry;
import com.peldavik.proto.COPYWORKER$CopyEntry$Builder;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;
import com.peldavik.proto.COPYWORKER$GetAllCopyJobsRequest;
import com.peldavik.proto.COPYWORKER$GetAllCopyJobsResponse;
import com.peldavik.proto.COPYWORKER$GetAllCopyJobsResponse$Builder;
import com.peldavik.proto.COPYWORKER$GetCopyStatusRequest;
import com.peldavik.proto.COPYWORKER$GetCopyStatusResponse;
import com.peldavik.proto.COPYWORKER$GetCopyStatusResponse$Builder;
import com.peldavik.proto.COPYWORKER$StartCopyRequest;
import com.peldavik.proto.COPYWORKER$StartCopyResponse;
import com.peldavik.proto.COPYWORKERServiceSkeleton;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.peldavik.proto.REMOTECONFIGURATION$RemoteClientConfiguration;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.RpcCall;
import com.peldavik.status.StatusPageProvider;
import com.peldavik.statuspage.ListSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Cross volume copy worker routine.
 *
 * <p>Runs the copy tasks requested through the copy worker service.
 */
public class CopyWorker extends COPYWORKERServiceSkeleton implements StatusPageProvider, ListSource {

    /**
     * Fixed thread count of the pool for copies estimated above the small-file limit or without a
     * positive estimate; core and maximum size are both set to it.
     */
    private final static IntegerConstant LONG_TASK_THREADS =
            new IntegerConstant("copyworker.concurrentLongTasks", 3);
    /**
     * Fixed thread count of the pool for copies with a positive estimate up to the small-file
     * limit.
     */
    private final static IntegerConstant SHORT_TASK_THREADS =
            new IntegerConstant("copyworker.concurrentShortTasks", 10);

    /**
     * Cache size passed to every JniClient; 1 << 30 is 1073741824 bytes.
     */
    private final static LongConstant MAX_CLIENT_CACHE_SIZE =
            new LongConstant("copyworker.maxJniClientCacheSize", 1 << 30);

    /**
     * Delay between sweeps of cleanupStaleCopies, and before the first one; ten minutes by
     * default.
     */
    private final static TimeConstant CLEANUP_PERIOD =
            new TimeConstant("copyworker.cleanupPeriod", 10, TimeUnit.MINUTES);

    /**
     * How long do we keep copy status that are not needed anymore
     */
    private final static TimeConstant CLEANUP_RANGE =
            new TimeConstant("copyworker.cleanupRange", 1, TimeUnit.HOURS);

    /**
     * Read once in the public constructor; the package constructor ignores it and always verifies.
     */
    private final static BooleanConstant CHECKSUM_VERIFICATION =
            new BooleanConstant("copyworker.checksumVerification", true);

    // Size limit up to which a copy is done in a short task thread.
    private final static LongConstant SMALL_FILE_SIZE_LIMIT =
            new LongConstant("copyworker.smallFileSizeLimit", 200 << 20);

    /**
     * Fixed per worker and handed to every CopyTask it creates.
     */
    private final boolean verifyChecksums;
    // Management of active copy ids maps all copy ids started or get status queries to
    // the according task. Entries are removed once the status is obsolete.
    private final Map<String, CopyTask> copyHandles;
    /**
     * Both pools have equal core and maximum size and an unbounded queue, so surplus copies wait
     * in the queue instead of adding threads.
     */
    private final ThreadPoolExecutor shortTaskExecutor;
    private final ThreadPoolExecutor longTaskExecutor;

    /**
     * Shared by all copy tasks; the worker itself only reads its size for the status page and
     * shuts it down last.
     */
    final private ClientPool clientPool;

    /**
     * Builds the two copy pools and one single-thread scheduler. That scheduler runs both the
     * stale-copy sweep scheduled here and the idle-client sweep that ClientPool schedules in its
     * own constructor, so a slow run of one delays the other.
     */
    public CopyWorker(String clientName,
            DIRTYPES$ServiceOrDeviceType type,
            SslOptionsProvider sslOptionsProvider,
            REMOTECONFIGURATION$RemoteClientConfiguration clientConfiguration) {
        verifyChecksums = CHECKSUM_VERIFICATION.get();
        copyHandles = Maps.newConcurrentMap();
        longTaskExecutor = new ThreadPoolExecutor(
                LONG_TASK_THREADS.get(), LONG_TASK_THREADS.get(), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .setNameFormat("CpWkr-L-%d").build());
        // Lets even core threads exit after 60 idle seconds, so an idle worker holds no copy
        // threads.
        longTaskExecutor.allowCoreThreadTimeOut(true);

        shortTaskExecutor = new ThreadPoolExecutor(
                SHORT_TASK_THREADS.get(), SHORT_TASK_THREADS.get(), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue(),
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .setNameFormat("CpWkr-S-%d").build());
        shortTaskExecutor.allowCoreThreadTimeOut(true);

        var scheduler = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler())
                        .setNameFormat("CpWkrClClean-%d").build());
        // CopyWorkerCleanupTask catches every Throwable, which keeps this fixed-delay schedule
        // alive after a failed sweep.
        scheduler.scheduleWithFixedDelay(new CopyWorkerCleanupTask(this, this),
              CLEANUP_PERIOD.getInS(), CLEANUP_PERIOD.getInS(), TimeUnit.SECONDS);

        // A failure to read SSL options is logged and the factory gets null defaults; locations
        // with their own certificates still get SSL options of their own.
        SslOptions sslOptions = null;
        try {
            sslOptions = sslOptionsProvider.createSslOptions();
        } catch (IOException e) {
            // continue without SSL options
            Logging.logError(Logging.LEVEL_ERROR, this, e);
        }
        var clientFactory = new ClientFactory(clientName, type, MAX_CLIENT_CACHE_SIZE.get(), sslOptions,
                clientConfiguration);

        clientPool = new ClientPool(scheduler, clientFactory);
    }

    /**
     * Constructor that allows to override the default client creation and execution service.
     */
    CopyWorker(ThreadPoolExecutor executorService, ClientPool clientPool) {
        // Used with an injected executor and pool: one executor serves both size classes,
        // checksums are always verified, and no stale-copy sweep is scheduled, so finished results
        // leave copyHandles only when read.
        verifyChecksums = true;
        copyHandles = Maps.newConcurrentMap();
        shortTaskExecutor = executorService;
        longTaskExecutor = executorService;
        this.clientPool = clientPool;
    }

    @Override
    public void startCopy(COPYWORKER$StartCopyRequest request, RpcCall context) {
        ServiceAccessControl.allowOnlyServices(context);
        // Source, target, start offset and copy id are mandatory; length is optional.
        if (! (request.hasSource() && request.hasTarget() && request.hasStartOffset()
                && request.hasCopyId())) {
            context.sendError(
                    RpcChecks.invalidArgument("Missing arguments to request: " + request));
            return;
        }

        if (!isValidLocation(request.getSource())) {
            context.sendError(
                RpcChecks.invalidArgument("Source location is invalid or not understood on request: "
                    + request));
            return;
        }
        if (!isValidLocation(request.getTarget())) {
            context.sendError(
                RpcChecks.invalidArgument("Target location is invalid or not understood on request: "
                    + request));
            return;
        }

        long length;

        if (request.hasLength()) {
            length = request.getLength();
        } else {
            length = CopyTask.unknownLength;
        }

        String copyId = request.getCopyId();
        CopyTask copyTask = new CopyTask(
                copyId,
                request.getSource(),
                request.getTarget(),
                clientPool,
                request.getStartOffset(),
                length,
                verifyChecksums);

        // A second start with the same id replaces the map entry before the old task is cancelled,
        // so status queries from then on see only the new task; the old task is not waited for.
        var prevCopyTask = copyHandles.put(copyId, copyTask);
        if (prevCopyTask != null) {
            // Cancel the redundant older copy task.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Copyworker task \"%s\" already dispatched. Cancelling old task.",
                    copyId);
            prevCopyTask.cancel();
        }

        try {
            // Only a task reporting isNewCopy is dispatched. For example, with the 200 MiB limit
            // (209715200 bytes) an estimate of 100 MiB runs on the short pool, while an estimate
            // of 300 MiB or of 0 runs on the long pool.
            if (copyTask.isNewCopy()) {
                if (isLargeCopy(request.getEstimatedBytesToCopy())) {
                    longTaskExecutor.execute(copyTask);
                } else {
                    shortTaskExecutor.execute(copyTask);
                }
                context.sendReply(
                        COPYWORKER$StartCopyResponse.newBuilder()
                            .setNewCopyJobCreated(true)
                            .build(),
                        null);
            } else {
                // Otherwise the task's result is reported at once; removeIfFinished drops its id
                // when the status is neither QUEUED nor RUNNING, which the assert expects of every
                // task that is not new.
                COPYWORKER$CopyResult copyResult = copyTask.toResult();
                // We must be able to remove it, otherwise it never should have been in the
                // copyHandles map.
                boolean removed = removeIfFinished(copyId, copyResult);
                assert removed;
                context.sendReply(
                        COPYWORKER$StartCopyResponse.newBuilder()
                                .setNewCopyJobCreated(false)
                                .setCopyResult(copyResult)
                                .build(),
                        null);
            }
        } catch (Throwable t) {
            // Any failure here, such as an executor refusing work after shutdown, removes the id,
            // so the caller gets an error and can start the same id again.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "startCopy failed unexpectedly: %s",
                    t.toString());
            copyHandles.remove(copyId);
            context.sendError(
                    RpcChecks.internalError(t, "Unexpected error during StartCopy"));
        }
    }

    /**
     * Whether the given copy should be executed in the large worker pool
     */
    private boolean isLargeCopy(long estimatedBytesToCopy) {
        // copies without a positive estimate also run in the large worker pool
        return estimatedBytesToCopy <= 0
                || estimatedBytesToCopy > SMALL_FILE_SIZE_LIMIT.get();
    }

    @Override
    public void cancelCopy(COPYWORKER$CancelCopyRequest cancelRequest, RpcCall context) {
        ServiceAccessControl.allowOnlyServices(context);
        if (!cancelRequest.hasCopyId()) {
            context.sendError(
                    RpcChecks.invalidArgument("Copy Id not set."));
            return;
        }

        // successfulCancel is true only when the task's status after cancel() is neither QUEUED
        // nor RUNNING, and then the id is dropped. An unknown id yields false with no last result,
        // and a task still queued or running after cancel() stays tracked.
        boolean successfulCancel = false;
        String copyId = cancelRequest.getCopyId();
        CopyTask copyTask = copyHandles.get(copyId);
        COPYWORKER$CopyResult copyResult = null;
        if (copyTask != null) {
            copyTask.cancel();
            copyResult = copyTask.toResult();
            successfulCancel = removeIfFinished(copyId, copyResult);
        }

        COPYWORKER$CancelCopyResponse$Builder response = COPYWORKER$CancelCopyResponse.newBuilder()
                .setSuccessfulCancel(successfulCancel);
        if (copyResult != null) {
            response.setLastCopyResult(copyResult);
        }

        // Reply errors are logged by sendResponse rather than thrown.
        sendResponse(context, response.build(), null);
    }

    @Override
    public void getCopyStatus(COPYWORKER$GetCopyStatusRequest statusRequest, RpcCall context) {
        ServiceAccessControl.allowOnlyServices(context);
        if (statusRequest.getCopyIdCount() == 0) {
            context.sendError(
                    RpcChecks.invalidArgument("Copy Id not set."));
            return;
        }

        COPYWORKER$GetCopyStatusResponse$Builder response =
                COPYWORKER$GetCopyStatusResponse.newBuilder();

        // Results are added in request order, one per id, duplicates included. An unknown id gets
        // INVALID_ID, and a finished result is dropped after this read, so asking twice for a
        // finished copy returns its result and then INVALID_ID.
        for (int i=0; i < statusRequest.getCopyIdCount(); ++i) {
            String copyId = statusRequest.getCopyId(i);
            CopyTask task = copyHandles.get(copyId);
            COPYWORKER$CopyResult copyResult;
            if (task == null) {
                copyResult = COPYWORKER$CopyResult.newBuilder()
                        .setCopyStatus(COPYWORKER$CopyResult$CopyStatusType.INVALID_ID)
                        .build();
            } else {
                copyResult = task.toResult();
                removeIfFinished(copyId, copyResult);
            }
            response.addCopyResult(copyResult);
        }
        sendResponse(context, response.build(), null);
    }

    @Override
    public void getAllCopyJobs(COPYWORKER$GetAllCopyJobsRequest request, RpcCall context) {
        ServiceAccessControl.allowOnlyServices(context);
        // An empty prefix matches every id, since any string starts with the empty string.
        String prefix = request.getCopyIdPrefix();

        COPYWORKER$GetAllCopyJobsResponse$Builder response =
                COPYWORKER$GetAllCopyJobsResponse.newBuilder();

        // The map is concurrent, so removing finished entries inside this loop is allowed; tasks
        // added or removed by other threads meanwhile may or may not appear.
        for (var copy: copyHandles.entrySet()) {
            String copyId = copy.getKey();
            if (copyId.startsWith(prefix)) {
                COPYWORKER$CopyResult copyResult = copy.getValue().toResult();
                COPYWORKER$CopyEntry$Builder entry = COPYWORKER$CopyEntry.newBuilder();
                // As in getCopyStatus, a finished job appears in one listing and is then dropped.
                removeIfFinished(copyId, copyResult);
                entry.setCopyId(copyId);
                entry.setCopyResult(copyResult);
                response.addEntry(entry);
            }
        }
        sendResponse(context, response.build(), null);
    }

    /**
     * Remove the copy id from active tracking if the according copy operation has finished.
     */
    private boolean removeIfFinished(String copyId, COPYWORKER$CopyResult copyResult) {
        assert copyResult.hasCopyStatus();

        // Every status other than QUEUED and RUNNING counts as finished and frees the id, whatever
        // the outcome; the boolean tells callers whether that happened.
        if (copyResult.getCopyStatus() != COPYWORKER$CopyResult$CopyStatusType.QUEUED
                && copyResult.getCopyStatus() != COPYWORKER$CopyResult$CopyStatusType.RUNNING) {
            copyHandles.remove(copyId);
            return true;
        }
        return false;
    }

    private boolean isValidLocation(COPYWORKER$CopyLocation location) {
        // Counts the location kinds set. Exactly one is required and only the Peldavik kind is
        // recognised, so a location without it is invalid.
        int nameCount = 0;
        if (location.hasLocationPeldavik()) {
            nameCount += 1;
            COPYWORKER$CopyLocationPeldavik peldavik = location.getLocationPeldavik();
            // A Peldavik location needs at least one registry, a volume and a file id.
            if (peldavik.getRegistryCount() <= 0
                    || !peldavik.hasVolume() || !peldavik.hasFileId()) {
                return false;
            }
        }
        return nameCount == 1;
    }

    /**
     * Wraps a non-null buffer in a one-element list as the reply's extra data, and logs instead of
     * rethrowing any exception so a failed send cannot escape the RPC handler.
     */
    private static void sendResponse(RpcCall context, final Message message, final ReusableBuffer buffer) {
        try {
            context.sendReply(
                    message, (buffer != null) ? Lists.newArrayList(buffer) : null);
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, null, e);
        }
    }

    /**
     * Clean resources used by the copy worker.
     */
    public void shutdown() {

        // Order matters: shutdownNow stops taking tasks and interrupts running ones, each tracked
        // task is then cancelled, each executor gets up to one minute to finish, and only after
        // that is the client pool shut down, which closes only clients that hold no reference.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Shutting down the copy worker, cancelling %d tasks",
                copyHandles.size());
        shortTaskExecutor.shutdownNow();
        longTaskExecutor.shutdownNow();

        for (CopyTask copyTask: copyHandles.values()) {
            copyTask.cancel();
        }
        try {
            shortTaskExecutor.awaitTermination(1, TimeUnit.MINUTES);
            longTaskExecutor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the client pool shutdown below still runs.
            Thread.currentThread().interrupt();
        }
        clientPool.shutdown();
    }

    /**
     * Finished results older than CLEANUP_RANGE are dropped even if never fetched. With the
     * default hour, a task that finished at time T survives a sweep at T+55 min and is removed by
     * a sweep at T+65 min; an entry whose finishedTimeMillis is zero is kept.
     */
    public void cleanupStaleCopies() {
        long currentTimestamp = System.currentTimeMillis();
        for (var entry: copyHandles.entrySet()) {
            String copyId = entry.getKey();
            CopyTask task = entry.getValue();
            if (!task.isNewCopy() && task.finishedTimeMillis != 0
                    && ((currentTimestamp - task.finishedTimeMillis) > CLEANUP_RANGE.getInMs())) {
                task.cancel();
                // it is finished, so it will directly be removed
                removeIfFinished(copyId, task.toResult());
            }
        }
    }

    /**
     * The first row holds three global counts. Each following row describes one tracked copy in
     * eleven columns: id, source volume, file id and registry, the same three for the target,
     * start offset, length, status and bytes copied. Rows are built fresh on each call from the
     * live map.
     */
    public ImmutableList getStatusTable() {
        ImmutableList.Builder builder = ImmutableList.builder();

        // a line containing global info: active short and long task threads, pooled clients
        builder.add(Lists.newArrayList(
                String.valueOf(shortTaskExecutor.getActiveCount()),
                String.valueOf(longTaskExecutor.getActiveCount()),
                String.valueOf(clientPool.size())));

        for (Map.Entry entry: copyHandles.entrySet()) {
            CopyTask task = (CopyTask) entry.getValue();

            builder.add(Lists.newArrayList(
                    (String) entry.getKey(),
                    CopyTask.volumeOf(task.sourceLocation),
                    CopyTask.fileIdOf(task.sourceLocation),
                    CopyTask.registryOf(task.sourceLocation),

                    CopyTask.volumeOf(task.targetLocation),
                    CopyTask.fileIdOf(task.targetLocation),
                    CopyTask.registryOf(task.targetLocation),

                    String.valueOf(task.sourceOffset),
                    String.valueOf(task.length),

                    task.getStatus().toString(),
                    String.valueOf(task.getBytesCopied())
            ));
        }
        return builder.build();
    }

    public ClientPool getClientPool() {
        return clientPool;
    }

    @Override
    public List getStatusRows() {
        return getStatusTable();
    }

    /** The rows of the copy worker status page. */
    @Override
    public List getItems() {
        // The status page provider and the list source both get the same freshly built table.
        return getStatusRows();
    }
}
