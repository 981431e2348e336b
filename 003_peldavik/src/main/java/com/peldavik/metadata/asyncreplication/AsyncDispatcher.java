/*
 * Hands copy jobs to copyworker services and follows them until they end. startCopy builds a
 * copyId from the owner id and the target file id, and submit registers the task in dispatched,
 * picks a node through the poller and sends an asynchronous start request. Poll readings come back
 * through onCopyJobResult to applyResult, which updates progress and metrics and then either ends
 * the task through its handler or requeues it. requeue parks a task in retrying and schedules a
 * RetryJobRunnable after an exponential backoff, and that runnable resubmits the task. start
 * triggers a scan, and onCopyResult adopts jobs still running on workers as placeholders, so a
 * later startCopy for the same file merges into them instead of starting a second job.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.COPYWORKER$CancelCopyRequest;
import com.peldavik.proto.COPYWORKER$CancelCopyResponse;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;
import com.peldavik.proto.COPYWORKER$StartCopyRequest;
import com.peldavik.proto.COPYWORKER$StartCopyResponse;
import com.peldavik.proto.COPYWORKERServiceClient;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.ListSource;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.IsoTimestamp;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Interface to the connected copyworkers. Dispatches copy jobs to them,
 * retries failed jobs with exponential backoff and lists the state of all
 * jobs on the status page.
 */
public class AsyncDispatcher implements ListSource, CopyDispatcher,
        CopyIdResultListener, CopyJobResultListener {
    /**
     * Prepended to ownerId to form metricLabel, the label under which every counter of this
     * dispatcher is incremented and read.
     */
    private static final String COPY_ID_PREFIX = "copy-id-prefix=";
    /**
     * Joins ownerId and file id in a copyId; parseFileId splits on its last occurrence, so an
     * ownerId containing it still parses.
     */
    public static final String SEPARATOR = ";";
    /**
     * With these defaults the retry delay is floor(1.5^n) times 2 s, capped at 60 s; see
     * backoffMillis.
     */
    private static final TimeConstant RETRY_BACKOFF_FACTOR = new TimeConstant(
            "dispatcherClient.retryExpBackoffFactor", 2L, TimeUnit.SECONDS);
    private static final DoubleConstant RETRY_BACKOFF_BASE =
            new DoubleConstant("dispatcherClient.retryExpBackoffBase", 1.5d);
    private static final TimeConstant RETRY_BACKOFF_MAX = new TimeConstant(
            "dispatcherClient.retryExpBackoffMaximum", 60L, TimeUnit.SECONDS);
    /**
     * RetryJobRunnable logs a failed resubmit only while the task's retry counter is below this
     * value (default 10), so tasks that keep failing stop filling the log.
     */
    static final LongConstant LOG_REQUEUE_FAILURE_NUM =
            new LongConstant("dispatcherClient.logRequeueFailureNum", 10);

    /**
     * Incremented by the difference between successive byte readings, so the sum over all polls
     * equals the bytes each worker reported last.
     */
    private static final Counter2 COPIED_BYTES = new Counter2(
            "/copyworker_dispatcher/volume/copied_bytes",
            Metrics$MetricDescription$Unit.BYTES,
            "Counter for number of copied bytes");

    private static final Counter2 COPIED_FILES = new Counter2(
            "/copyworker_dispatcher/prefix/copied_files",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Counter for number of finished file copies. Only successful " +
                    "copies count.");

    private static final Counter2 ENOENT_ERRORS = new Counter2(
            "/copyworker_dispatcher/prefix/enoent_errors",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of ENOENT errors on source or target volume. Usually " +
                    "benign.");

    private static final Counter2 RETRY_ERRORS = new Counter2(
            "/copyworker_dispatcher/prefix/retry_errors",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of retriable errors on source or target volume.");

    private static final Counter2 INVALID_ID_ERRORS = new Counter2(
            "/copyworker_dispatcher/prefix/invalid_id_errors",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of invalid id errors on source or target volume.");

    /**
     * Counted in applyResult, but this counter and COPIED_FILES are not part of the status page
     * summary row.
     */
    private static final Counter2 CANCELLED_ERRORS = new Counter2(
            "/copyworker_dispatcher/prefix/cancelled_errors",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of copy jobs that returned cancelled state.");

    private final ScheduledExecutorService executor;
    private final CopyWorkerClientFactory clientFactory;
    private final ReplicaState statusModule;
    /**
     * Tasks known to be on or headed for a copyworker, looked up by file id; a second task for the
     * same file id is refused or merged.
     */
    final DispatchedCopyTasks dispatched;
    private final String ownerId;
    private final String metricLabel;
    /**
     * Finds active copyworker nodes and polls them, reporting back to this object through both
     * listener interfaces.
     */
    final CopyWorkerPoller poller;
    /**
     * Written by submit and applyResult, read only for the status page summary.
     */
    private volatile long lastDispatchMillis;
    private volatile long lastFinishMillis;
    /**
     * copyId to task for tasks waiting out their backoff; requeue puts them here and the retry
     * runnable or cancel takes them out with a conditional remove, so only one of the two acts on
     * a task.
     */
    ConcurrentMap retrying;
    /**
     * Checked by requeue: once set, failed tasks are no longer rescheduled.
     */
    volatile boolean stopped;

    public AsyncDispatcher(DeviceRegistry deviceRegistry,
            ScheduledExecutorService executor, CopyWorkerClientFactory factory,
            ReplicaState statusModule, String ownerId) {
        this.executor = executor;
        this.clientFactory = factory;
        this.statusModule = statusModule;
        this.ownerId = ownerId;
        this.metricLabel = COPY_ID_PREFIX + ownerId;
        this.stopped = false;
        this.dispatched = new DispatchedCopyTasks(this.ownerId);
        this.retrying = Maps.newConcurrentMap();
        // This object is passed as both result listeners: initial-scan results reach onCopyResult,
        // per-job readings reach onCopyJobResult.
        this.poller = new CopyWorkerPoller(deviceRegistry, executor, factory,
                dispatched, this, this, this.ownerId, false);
        // Registered on construction so the status page lists this dispatcher under ownerId;
        // shutdown unregisters it.
        this.statusModule.register(this, this.ownerId);
    }

    /**
     * Starts dispatching: copy jobs that are still running on copyworkers from an earlier term are
     * picked up first.
     */
    public void start() {
        stopped = false;
        // Scans after clearing stopped, so tasks that come back from the scan can be requeued.
        scan();
    }

    /**
     * Stops dispatching: tasks are no longer requeued. Jobs running on copyworkers are left alone,
     * so that the next start (here or on the next primary) picks them up again.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Poll the copyworkers to update the progress or to pick up CopyJobs
     * dispatched at startup.
     */
    @Override
    public void scan() {
        poller.scanRunningJobs();
    }

    /**
     * Handles results of the initial poll. Only results without status and
     * RUNNING or QUEUED results are used: they are registered as dispatched
     * tasks without handler, source and target, so that a later
     * {@link #startCopy startCopy} for the same file can be merged into them.
     */
    @Override
    public void onCopyResult(String copyId, COPYWORKER$CopyResult result,
            ServiceUuid worker) {
        // Jobs that already reached a final state are ignored; only missing status, QUEUED and
        // RUNNING become placeholders.
        if (!result.hasCopyStatus() ||
                (result.getCopyStatus() == COPYWORKER$CopyResult$CopyStatusType.RUNNING ||
                        result.getCopyStatus() == COPYWORKER$CopyResult$CopyStatusType.QUEUED)) {
            long fileId = AsyncDispatcher.parseFileId(copyId);
            // Placeholder with retry counter 0, unknown length -1 and null handler, source and
            // target; CopyTask.merge recognizes a placeholder only by its null source and target.
            CopyTask task =
                    new CopyTask(fileId, copyId, 0L, 0L, -1L, null, null, null);
            task.worker = worker;
            task.attached = false;
            // tryDispatch fails when dispatched already holds a task for this file id.
            if (!dispatched.tryDispatch(task)) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Received task %s on " +
                        "initial poll that was already dispatched! Please " +
                        "notify support.", copyId);
            }
        }
    }

    /**
     * Handles one poll reading for one CopyTask from one Copyworker, see
     * {@link #applyResult applyResult}.
     */
    @Override
    public void onCopyJobResult(CopyJob job, COPYWORKER$CopyResult result,
            ServiceUuid worker) {
        applyResult((CopyTask)job, result, worker);
    }

    /**
     * Starts copying to a Peldavik target, or joins a job already running for the same target file
     * id. Returns the copyId, which is ownerId;fileId.
     */
    @Override
    public String startCopy(COPYWORKER$CopyLocation source,
            COPYWORKER$CopyLocation target, long expectedBytes,
            ResultHandler handler)
            throws ErrorResponseException {
        // Only a Peldavik target carries the file id the copyId and the dispatched lookup are
        // built on; any other target is rejected.
        if (target.hasLocationPeldavik()) {
            long targetFileId = target.getLocationPeldavik().getFileId();
            // For example ownerId "node" and file id 42 give the copyId "node;42".
            String copyId = buildCopyId(ownerId, targetFileId);
            assert (expectedBytes == -1 || expectedBytes >= 0) : expectedBytes;
            return submit(new CopyTask(targetFileId, copyId, 0L, 0L, expectedBytes,
                    handler, source, target), false);
        } else {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Invalid target given");
        }
    }

    /**
     * Public entry point; it always goes through registration in dispatched, unlike the retry
     * path.
     */
    public String submit(CopyTask task) throws ErrorResponseException {
        return submit(task, false);
    }


    /**
     * Splitting out internals of startCopy to allow re-triggering copy.
     */
    final String submit(CopyTask task, boolean allowTriggerCopyAfterStartup)
            throws ErrorResponseException {
        // all tasks need handler and copy location data
        assert (task.source != null);
        assert (task.target != null);
        assert (task.handler != null);

        // A new request must first claim its file id in dispatched; a retry skips this because its
        // task already passed this step before it was requeued.
        if (!allowTriggerCopyAfterStartup) {
            CopyTask alreadyStarted =
                    (CopyTask)dispatched.dispatchIfAbsent(task);
            if (alreadyStarted != null) {
                // Succeeds only if the existing task is a scan placeholder: it takes over this
                // task's source, target and handler, and no second job is started.
                if (alreadyStarted.merge(task)) {
                    return task.copyId;
                } else {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_IN_USE,
                            "A job for file id %d is already copying to a"
                                    + " different target. Adding another one is"
                                    + " currently not supported.", task.fileId);
                }
            }
        }
        // neither a task on copyworkers nor a startup one -> go on dispatching
        assert (task.startOffset == 0L);
        // An unknown length of -1 is sent as an estimate of 0 bytes, while the length itself stays
        // -1.
        COPYWORKER$StartCopyRequest req = COPYWORKER$StartCopyRequest.newBuilder().setSource(
                task.source).setTarget(task.target).setStartOffset(task.startOffset).setLength(
                task.length).setEstimatedBytesToCopy(
                (task.length == -1 ? 0 : task.length)).setCopyId(
                task.copyId).build();
        // Returns null when no active node could be picked.
        ServiceUuid worker = poller.pickNode(poller.collectActiveNodes());
        if (worker == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Unable to start copytask on"
                    + " copyworker for copy of file source %s, to %s, because"
                    + " either no copyworker was available or none of the"
                    + " available copyworker answered", task.source, task.target);
            // Only a task registered by this call is removed; on the retry path the exception
            // reaches RetryJobRunnable, which requeues the task.
            if (!allowTriggerCopyAfterStartup) {
                dispatched.removeTask(task);
            }
            throw new ErrorResponseException(RPC$ErrorType.NOT_ENOUGH_RESOURCES,
                    "No copyworkers available");
        }
        // The worker is assigned before the request goes out, so cancel and the poller can already
        // address the job on that node.
        dispatched.reassignTask(task, worker);
        RpcControl ctl = new RpcControl(COPYWORKER$StartCopyResponse.getDefaultInstance());
        // The request is asynchronous; its answer goes to a StartCopyCallback holding this task
        // and worker, and this method returns without waiting for it.
        ctl.setListener(new StartCopyCallback(this, task, worker));
        clientFactory.createClient(worker).startCopy(req, ctl);
        this.lastDispatchMillis = System.currentTimeMillis();
        return task.copyId;
    }

    /**
     * Cancel all jobs and forget about the dispatched CopyJobs.
     */
    @Override
    public void cancelAll() {
        // Cleared first, so pending retry runnables find no entry to remove and do not resubmit,
        // and each cancel below goes straight to the in-flight path.
        retrying.clear();
        Iterator<Map.Entry<Long, CopyTask>> tasks =
                dispatched.taskEntries();
        while (tasks.hasNext()) {
            Map.Entry<Long, CopyTask> entry = tasks.next();
            // Iteration ends at a null entry.
            if (entry == null) {
                break;
            }
            CopyTask task = entry.getValue();
            // The result of cancel is ignored; tasks whose cancel request failed are still dropped
            // by the clear that follows.
            cancel(task.copyId);
        }
        dispatched.clear();
    }

    /**
     * Stops a retrying job or cancels a job running on its copyworker.
     * Returns false if the job is unknown or the cancel request failed.
     */
    @Override
    public boolean cancel(String copyId) {
        // The remove takes the exact task instance, so if the retry runnable already removed it,
        // this branch is skipped and the in-flight path is tried.
        CopyTask retryingTask = (CopyTask)retrying.get(copyId);
        if (retryingTask != null && retrying.remove(copyId, retryingTask)) {
                // simply stop retry, still need to remove copytask
                dispatched.removeTask(retryingTask);
                return true;
        }
        // For a copyId such as "node;42" this is 42, the key dispatched uses.
        long fileId = AsyncDispatcher.parseFileId(copyId);

        // already running and task registered
        CopyJob inFlight = dispatched.getTask(fileId);
        // A task without a worker cannot be addressed, so it is reported as unknown.
        if (null != inFlight && inFlight.isAssigned()) {
            COPYWORKERServiceClient cl =
                    clientFactory.createClient(inFlight.worker);
            COPYWORKER$CancelCopyRequest req =
                    COPYWORKER$CancelCopyRequest.newBuilder().setCopyId(
                            inFlight.copyId).build();
            COPYWORKER$CancelCopyResponse resp = null;
            try {
                // A blocking call on the caller's thread.
                resp = cl.cancelCopy(req);
            } catch (Exception caught) {
                // the callee throws its IOException unchecked
                if (!(caught instanceof IOException)) {
                    throw caught;
                }
                IOException ioe = (IOException) caught;
                Logging.logMessage(Logging.LEVEL_WARN, this, "Unable to cancel copytask"
                        + " %s on copyworker %s for copy of file source id"
                        + " %d, reason: \"%s\"", inFlight.copyId,
                        inFlight.worker, fileId, ioe.toString());
                return false;
            }
            // The task leaves dispatched only on a confirmed cancel; otherwise it stays and true
            // is still returned, because the request itself got an answer.
            if (resp != null && resp.getSuccessfulCancel()) {
                dispatched.removeTask((CopyTask)inFlight);
            }
            return true;
        }
        // unregistered and not retrying
        return false;
    }

    @Override
    public void shutdown() {
        statusModule.unregister(this);
        // Set before the poller shuts down, so results arriving during shutdown no longer schedule
        // retries.
        stopped = true;
        poller.shutdown();
    }

    /** Waits until the dispatcher's work that was running at shutdown has ended. */
    public void awaitTermination() {
        poller.awaitTermination();
    }

    /**
     * With defaults: counter 1 gives 1.5 truncated to 1, times 2000 ms = 2000 ms; counter 3 gives
     * 3 × 2000 = 6000 ms; counter 9 gives 38 × 2000 = 76000 ms, capped to 60000 ms.
     */
    private static long backoffMillis(long counter) {
        return Math.min(((long)Math.pow(RETRY_BACKOFF_BASE.get(), counter))
                * RETRY_BACKOFF_FACTOR.getInMs(), RETRY_BACKOFF_MAX.getInMs());
    }

    /**
     * "node;42" gives 42; for a copyId ending in "c" the last separator and what follows it are
     * dropped first and the rest is parsed the same way.
     */
    public static long parseFileId(String copyId) {
        if (copyId.endsWith("c")) {
            return parseFileId(copyId.substring(0,
                    copyId.lastIndexOf(AsyncDispatcher.SEPARATOR)));
        }
        return Long.parseLong(
                copyId.substring(copyId.lastIndexOf(AsyncDispatcher
                        .SEPARATOR) + 1));
    }

    void requeue(CopyTask task) {
        // Once stopped, the task is neither released nor scheduled again.
        if (stopped) {
            return;
        }

        dispatched.releaseTask(task);

        assert (task.source != null && task.target != null);
        // incrementAndGet makes the first retry use counter 1, which is 2000 ms with the default
        // constants.
        long delay = backoffMillis(task.retryCounter.incrementAndGet());
        // Put before scheduling, so that the runnable's conditional remove finds the entry even if
        // the delay is very short.
        retrying.put(task.copyId, task);

        try {
            executor.schedule(new RetryJobRunnable(this, this, task), delay,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Rejection is expected only during shutdown; the task then stays in retrying and is
            // never resubmitted.
            assert stopped : "Executor for Copyworker failed unexpectedly.";
            Logging.logMessage(Logging.LEVEL_WARN, this, "Received"
                    + " RejectedExecutionException during retry of copy job"
                    + " \"%s\". This warning can be safely ignored if it"
                    + " happens during service shutdown.", task.copyId);
        }
    }

    public static String buildCopyId(String ownerId, long fileId) {
        return ownerId + SEPARATOR + fileId;
    }

    /**
     * Update {@link CopyTask} with response.
     *
     * Records the poll time and the copied bytes and feeds the outcome
     * metrics. Finished, failed and cancelled tasks are removed from
     * {@link #dispatched dispatched} and their handler is notified; tasks
     * with retriable or invalid id errors are requeued.
     *
     * On successful completion, {@link #lastFinishMillis lastFinishMillis} is
     * recorded for the status page.
     */
    private void applyResult(CopyTask task, COPYWORKER$CopyResult copyResult,
            ServiceUuid worker) {
        // Only readings from polling running jobs arrive here, and each of them carries a status.
        assert copyResult.hasCopyStatus() :
                "Missing copy status: " + copyResult;

        long current = System.currentTimeMillis();
        task.lastPollMillis = current;
        if (copyResult.hasBytesCopied()) {
            // Delta since the previous reading, for example 1000 then 4096 bytes adds 3096; a task
            // restarted on another worker may report less and give a negative delta.
            long bytesCopiedDiff = copyResult.getBytesCopied() -
                    task.bytesCopied;
            COPIED_BYTES.increment(metricLabel, bytesCopiedDiff);
            task.bytesCopied = copyResult.getBytesCopied();
        }

        COPYWORKER$CopyResult$CopyStatusType status = copyResult.getCopyStatus();

        // QUEUED and RUNNING only update progress; any other status ends or requeues the task.
        if (!(status == COPYWORKER$CopyResult$CopyStatusType.QUEUED ||
                status == COPYWORKER$CopyResult$CopyStatusType.RUNNING)) {
            ResultHandler handler = task.handler;
            assert handler != null;
            if (status == COPYWORKER$CopyResult$CopyStatusType.FINISHED_COPIED) {
                lastFinishMillis = current;
                COPIED_FILES.increment(metricLabel, 1.0);
                // Removed before the handler runs, so the handler can start a new copy for the
                // same file id without being refused.
                dispatched.removeTask(task);
                handler.succeed(null);
            } else if (status == COPYWORKER$CopyResult$CopyStatusType.FINISHED_ENOENT) {
                ENOENT_ERRORS.increment(metricLabel, 1.0);
                if (task.retryCounter.get() > 0) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Failed to copy (state" +
                            " %s) file with copyId \"%s\", after %d retries.",
                            status.toString(), task.copyId, task.retryCounter
                                    .get());
                }
                dispatched.removeTask(task);
                handler.fail(copyResult);
                task.handler = null; // triggered the done callback
            } else if (status == COPYWORKER$CopyResult$CopyStatusType.FAILED_RETRY) {
                RETRY_ERRORS.increment(metricLabel, 1.0);
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Copyworker on %s failed" +
                        " to copy file with copyId \"%s\", reason: \"%s\"," +
                        " will keep retrying", task.worker.toString(),
                        task.copyId, copyResult.getFailureReason());
                // The handler is kept, so the result of the retried job can still be reported
                // through it.
                requeue(task);
            } else if (status == COPYWORKER$CopyResult$CopyStatusType.INVALID_ID) {
                INVALID_ID_ERRORS.increment(metricLabel, 1.0);
                // Handled like a retriable failure: backoff, then a fresh dispatch.
                requeue(task);
            } else if (status == COPYWORKER$CopyResult$CopyStatusType.CANCELLED) {
                CANCELLED_ERRORS.increment(metricLabel, 1.0);
                dispatched.removeTask(task);
                handler.fail(copyResult);
            } else {
                // Any other status ends the task as failed, so it neither stays in dispatched nor
                // is retried.
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Copyjob failed:" +
                        " Copyworker at %s returned unknown status %s for" +
                        " copyId %s.", worker.toString(), status, task.copyId);
                dispatched.removeTask(task);
                handler.fail(copyResult);
            }
        }
    }


    @Override
    public List getItems() {
        // The status page expects a summary row first, then one row per job.
        return buildStatusRows();
    }

    /**
     * Shows identifiers and progress of CopyJobs, {@link #dispatched
     * dispatched} and {@link #retrying waiting for retry}.
     */
    public ImmutableList buildStatusRows() {
        // The summary row is a flat list of label/value pairs, which ReplicaState reads two
        // entries at a time.
        ImmutableList.Builder tblBuilder = ImmutableList.builder();
        tblBuilder.add(Lists.newArrayList("Copied bytes:",
                        String.valueOf((long)COPIED_BYTES.getValue(
                                metricLabel)),
                "Number of ENOENT answers:",
                        String.valueOf((long)ENOENT_ERRORS.getValue(
                                metricLabel)),
                "Number of retriable errors:",
                        String.valueOf((long)RETRY_ERRORS.getValue(
                                metricLabel)),
                "Number of 'invalid id' errors:",
                        String.valueOf((long)INVALID_ID_ERRORS.getValue(
                                metricLabel)),
                "Number of pending copy jobs:",
                        String.valueOf(dispatched.getTaskCount()),
                "Number of retrying jobs:",
                        String.valueOf(retrying.size()),
                "Last dispatched copy job timestamp:",
                        IsoTimestamp.getIsoTimestampWithSeconds(
                                lastDispatchMillis),
                "Last finished copy job timestamp:",
                        IsoTimestamp.getIsoTimestampWithSeconds(
                                lastFinishMillis)));

        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, CopyTask>> tasks = dispatched.taskEntries();
        while (tasks.hasNext()) {
            Map.Entry<Long, CopyTask> entry = tasks.next();
            CopyTask task = entry.getValue();
            // Nine columns to match the ReplicaState header; the LSN and mtime columns are filled
            // with "-".
            tblBuilder.add(Lists.newArrayList(String.valueOf(task.copyId),
                    String.valueOf(task.fileId),
                    task.worker != null ? task.worker.toString() : "",
                    "-", "-",
                    String.valueOf(task.bytesCopied),
                    String.valueOf(task.retryCounter),
                    DurationFormat.formatDuration(now - task.lastChangeMillis) +
                            " ago",
                    DurationFormat.formatDuration(now - task.lastPollMillis) + " ago"));
        }
        // Retrying tasks are listed with a fixed label in place of their copyId.
        for (CopyTask task : (Collection<CopyTask>)retrying.values()) {
            tblBuilder.add(Lists.newArrayList("Waiting for retry after error",
                    String.valueOf(task.fileId),
                    task.worker != null ? task.worker.toString() : "",
                    "-", "-",
                    String.valueOf(task.bytesCopied),
                    String.valueOf(task.retryCounter),
                    DurationFormat.formatDuration(now - task.lastChangeMillis) +
                            " ago",
                    DurationFormat.formatDuration(now - task.lastPollMillis) +
                            " ago"));
        }
        return tblBuilder.build();
    }
}
