/*
 * Loads objects from remote replicas onto local devices, using one loader thread that alone
 * changes the per-device and per-file state. Public calls, except setDevice, only queue tasks on
 * inboundQueue; read and write outcomes come back as tasks on outboundQueue, and both queues are
 * guarded by this object's monitor. Each loop cycle runs queued callbacks first, then inbound
 * tasks, then for every priority starts reads within that priority's PriorityBatchLimit. Each read
 * goes to the head of a replica queue, and received data is written through the device's
 * DeviceSession from writableDevices. A device must be added before loads for it are accepted, and
 * setDevice makes it writable separately.
 */
package com.peldavik.data.objectloader;

import com.google.common.base.Preconditions;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.ec.ReplicationClientRegistry;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.data.ondisk.DeviceConfig;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.EventGate;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.CounterFamily;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.ThreadLock;
import com.peldavik.instrumentation.metrics.Histogram;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

/**
 * Provides the functionality required to load objects from remote servers for multiple files at once.
 */
public class ObjectLoader implements ObjectLoaderApi, Runnable {
    /**
     * Measures one loop cycle, from after the optional gate to just before the loop blocks for new
     * work.
     */
    private static final LatencyMetric processingCycleDuration =
            new LatencyMetric("/data/object_loader/processing_cycle_duration",
                                                                  "duration of performing one object loader processing loop",
                                                                  LatencyMetric.DEFAULT_BUCKETS);

    /**
     * Started once per read in startRead and handed to ReadCallback with the load.
     */
    private static final LatencyMetric objectReadLatency =
            new LatencyMetric("/data/object_loader/object_read_latency",
                                                                  "duration of remote fetching of objects",
                                                                  LatencyMetric.DEFAULT_BUCKETS);

    static final Histogram receivedObjectSize =
            new Histogram("/data/object_loader/received_object_size",
                                                              "sizes (bytes) of received objects",
                                                              Histogram.DEFAULT_BUCKETS,
                                                              Metrics$MetricDescription$Unit.BYTES);

    static final LatencyMetric objectWriteLatency =
            new LatencyMetric("/data/object_loader/object_write_latency",
                                                                    "duration of writing remote objects to local devices",
                                                                    LatencyMetric.DEFAULT_BUCKETS);

    static final CounterFamily totalBytesWritten =
            new CounterFamily("/data/object_loader/total_bytes_written",
                                                            Metrics$MetricDescription$Unit.BYTES,
                                                            "Number of bytes written by object loader");

    static final Gauge objectLoaderBytes = new Gauge(
            "/device/object_loader_bytes",
            Metrics$MetricDescription$Unit.BYTES,
            "Current number of bytes as an upper bound, to be loaded by the object loader to the target device");

    public static final CounterFamily unrecoverableObjects =
            new CounterFamily("/data/storage/unrecoverable_objects",
                                                            Metrics$MetricDescription$Unit.NO_UNIT,
                                                            "Count of files that have unrecoverable object versions, "
                                                            +"i.e. one or more objects couldnot be loaded from any of the known replicas.");

    private static final CounterFamily loadObjectsRequests =
            new CounterFamily("/data/object_loader/load_objects_requests",
                                                            Metrics$MetricDescription$Unit.NO_UNIT,
                                                            "Overall number of load objects requests qualified by request priority.");

    /**
     * Size of the inbound drain array, so at most this many inbound tasks run per cycle; the value
     * is read once when run starts.
     */
    private static final IntegerConstant interfaceBatchLimit =
            new IntegerConstant("data.objectloader.interfaceOperationBatchLimit", 10);

    /**
     * Same as above for callbacks from outboundQueue, which run before inbound tasks in each
     * cycle.
     */
    private static final IntegerConstant callbackBatchLimit =
            new IntegerConstant("data.objectloader.callbackOperationBatchLimit", 50);

    private static final String deviceIdLabel = "device-id=";

    private static final String priorityLabel = "priority=";

    static final Comparator objectNumberComparator = new ObjectNumberComparator();

    static final RPC$RPCHeader$ErrorResponse fileClosedError = com.peldavik.rpc.RpcChecks
            .error("object loading stopped on file close.");

    /**
     * Used when the file's replica collection is empty; a null collection gives
     * noCapabilitiesError instead.
     */
    private static final RPC$RPCHeader$ErrorResponse noReplicasError =
            com.peldavik.rpc.RpcChecks.getErrorResponse(RPC$ErrorType.REPLICA_SET_OUTDATED,
                                                               "There are no remote replicas known that could be used as a source. "
                                                               + "Object loading aborted.");

    static final RPC$RPCHeader$ErrorResponse backlogFullError =
            com.peldavik.rpc.RpcChecks.backlogFull("Too many objects load requests in backlog - please retry later.");

    static final RPC$RPCHeader$ErrorResponse noCapabilitiesError =
            com.peldavik.rpc.RpcChecks.getErrorResponse(RPC$ErrorType.REPLICA_SET_OUTDATED,
                                                               "The local replica is no longer part of the file's replica set. "
                                                               + "Object loading aborted.");

    /**
     * Supplies the read client for a chosen replica and the order in which a file's replicas are
     * tried.
     */
    private final ReplicationClientRegistry dataStore;

    /** Counts the objects waiting for devices the loader can not write to (yet). */
    private final DeviceThrottle defaultThrottle = new DeviceThrottle(0);

    // Tracks writable devices.
    final ConcurrentMap writableDevices;

    // Tracks all requests received and their processing state.
    // Structure: deviceId->fileId->state
    final Map onlineDevices;

    // One context per priority.
    final Map batchLimitsByPriority;

    // Per-device entries registered with the executor registry.
    final Map deviceSessions;

    // Queues requests and external commands for pickup by the processing
    // thread.
    final Queue inboundQueue, outboundQueue;

    /**
     * Maps each priority to its labelled request counter, incremented once per request accepted by
     * LoadObjectsTask.
     */
    final Map priorityStats;

    /**
     * Set once by run; isLoaderThread compares the current thread against it.
     */
    private Thread loaderThread;

    /**
     * True only while the loop is blocked waiting for work; volatile so other threads can read it
     * without the monitor.
     */
    volatile boolean idle;

    /**
     * Optional pacing gate; when non-null each cycle first blocks in awaitAndConsume.
     */
    private final EventGate throttle;

    public ObjectLoader(final ReplicationClientRegistry dataStore, final ExecutorService loaderExecutor,
            final int maxInFlightCount) {
        this(dataStore, loaderExecutor, maxInFlightCount, null);
    }

    public ObjectLoader(final ReplicationClientRegistry dataStore, final ExecutorService loaderExecutor,
            final int maxInFlightCount, EventGate throttle) {
        this.dataStore = dataStore;
        this.throttle = throttle;

        this.writableDevices = new ConcurrentHashMap();

        // unbound (external ops)
        this.inboundQueue = new LinkedList();

        // unbound (callbacks)
        this.outboundQueue = new LinkedList();

        // only updated through this class
        this.onlineDevices = new HashMap();

        // only updated through this class
        this.batchLimitsByPriority = new EnumMap(ReplicationMode.class);
        // splitBatchLimits rejects a maxInFlightCount smaller than the number of priorities, so
        // the constructor fails before the loop starts.
        final Map<ReplicationMode, Integer> maxInflightSizes = splitBatchLimits(maxInFlightCount);
        this.priorityStats = new HashMap();
        for (ReplicationMode prio : ReplicationMode.values()) {
            batchLimitsByPriority.put(prio,
                                               new PriorityBatchLimit(maxInflightSizes.get(prio)));
            // Label example: a priority named X with ordinal 2 is counted under "priority=X(2)".
            priorityStats.put(prio,
                                       loadObjectsRequests.withLabel(priorityLabel + prio.name() + "(" + prio.ordinal() + ")"));
        }

        this.deviceSessions = new HashMap();

        // The loop is handed to the executor last, after every field it reads has been set.
        loaderExecutor.execute(this);
    }

    @Override
    public void loadObjects(final CapabilityRequest request,
                                    final ResultHandler handler, final ReplicationMode priority,
                                    final ObjectVersionRef... versions) {
        // An empty call fails with IllegalArgumentException; isAscending below also needs at least
        // one element.
        Preconditions.checkArgument(versions.length > 0);
        // Object numbers must be strictly increasing, so duplicates are rejected as well when
        // assertions are enabled.
        assert isAscending(versions);
        assert handler != null;

        // The start time is taken on the caller thread, so time spent in the inbound queue counts
        // toward the request.
        final long now = TimeSync.getMillis();
        final long deviceId = request.getDevice().getDeviceId();
        final String fileId = request.getFileId();
        // Devices that are not yet writable share defaultThrottle. The refs are counted here, and
        // LoadObjectsTask takes them back if the request is refused.
        final DeviceThrottle deviceThrottle = throttleFor(deviceId, request.getObjectInfo().getObjectSizeBytes());
        deviceThrottle.addRequests(versions.length);

        enqueue(inboundQueue,
                         new LoadObjectsTask(this, deviceId, deviceThrottle,
                                                       versions, handler,
                                                       fileId, request,
                                                       priority, now));
    }

    @Override
    public void cancelFile(final CapabilityRequest request) {
        final long deviceId = request.getDevice().getDeviceId();
        final String fileId = request.getFileId();
        // Like every queued command, this takes effect later on the loader thread, after inbound
        // tasks queued before it.
        enqueue(inboundQueue,
                         new RemoveFileTask(this, deviceId, fileId));
    }

    @Override
    public void updateVersion(CapabilityRequest request,
            long newTargetVersion) {
        final long deviceId = request.getDevice().getDeviceId();
        final String fileId = request.getFileId();
        enqueue(inboundQueue,
                         new ObjectVersionTask(this, deviceId, fileId,
                                                         newTargetVersion));
    }

    @Override
    public void removeDevice(final com.peldavik.common.common.ConfigHelper deviceConfig,
                                     final ResultHandler handler) {
        final long deviceId = deviceConfig.getDeviceId();
        enqueue(inboundQueue,
                         new DeviceRemovalTask(this, deviceId, handler));
    }

    @Override
    public void addDevice(final com.peldavik.common.common.ConfigHelper deviceConfig,
                                  final DeviceConfig deviceCfg, final ResultHandler handler) {
        final long deviceId = deviceConfig.getDeviceId();
        enqueue(inboundQueue,
                         new DeviceAddTask(this, deviceId, deviceCfg, handler));
    }

    @Override
    public void setDevice(final long deviceId, final DeviceHandle deviceHandle) {
        // Runs directly on the caller thread against the concurrent map: a null handle closes and
        // drops the device's session, any other handle registers a new one. Each id has to
        // alternate between the two.
        if (deviceHandle == null) {
            assert writableDevices.containsKey(deviceId);
            DeviceSession session = (DeviceSession) writableDevices.remove(deviceId);
            session.close();
        } else {
            assert !writableDevices.containsKey(deviceId);
            writableDevices.put(deviceId, new DeviceSession(deviceId, deviceHandle));
        }
    }

    @Override
    public void dumpStatus(final ResultHandler handler) {
        enqueue(inboundQueue, new StatusDumpTask(this, handler));
    }

    /**
     * The throttle is chosen at call time and kept in the task, so loads submitted before
     * setDevice stay on defaultThrottle.
     */
    private DeviceThrottle throttleFor(final long deviceId, final long objectSize) {
        final DeviceSession deviceSession = (DeviceSession) writableDevices.get(deviceId);
        return deviceSession == null ? defaultThrottle : deviceSession.throttleFor(objectSize);
    }

    /**
     * Rechecks at least every 500 ms and also when enqueue calls notifyAll; returns once isDrained
     * holds, or throws if interrupted.
     */
    synchronized void waitUntilDrained() throws InterruptedException {
        while (!isDrained()) {
            wait(500);
        }
    }
    /**
     * Drained means both queues are empty and no device holds file state; devices whose maps are
     * empty still count as drained.
     */
    private synchronized boolean isDrained() {
        if (!outboundQueue.isEmpty())
            return false;

        if (!inboundQueue.isEmpty())
            return false;

        for (Object obj : onlineDevices.values())
            if (!((Map) obj).isEmpty())
                return false;

        return true;
    }

    @Override
    public void run() {
        // The loop may run only once; the thread that runs it becomes the only one allowed to
        // change the state maps.
        assert loaderThread == null;
        loaderThread = Thread.currentThread();
        assert isLoaderThread();

        Logging.logMessage(Logging.LEVEL_INFO, this, "object loader started");

        try {
            // The arrays are reused each cycle. drainTo fills from index 0 and returns a count, so
            // stale entries beyond it are never run.
            LoopTask[] localOps = new LoopTask[interfaceBatchLimit.get()];
            BatchTask[] remoteOps =
                    new BatchTask[callbackBatchLimit.get()];
            // Thread.interrupted clears the flag. An interrupt ends the loop here, or as an
            // InterruptedException from a wait, whose handler sets the flag again.
            while (!Thread.interrupted()) {
                if (throttle != null) {
                    throttle.awaitAndConsume();
                }

                LatencyTimer timer = processingCycleDuration.start();

                // service responses, as they may have queued follow up
                // requests
                int count = drainTo(outboundQueue, remoteOps);
                for (int i = 0; i < count; ++i) {
                    remoteOps[i].run();
                }
                // service local ops, which may queue new requests
                count = drainTo(inboundQueue, localOps);
                for (int i = 0; i < count; ++i) {
                    localOps[i].run();
                }

                // Priorities are served in ReplicationMode declaration order, so earlier modes
                // start their reads first in each cycle.
                for (ReplicationMode prio : ReplicationMode.values()) {
                    PriorityBatchLimit batchLimit = (PriorityBatchLimit) batchLimitsByPriority.get(prio);
                    // repeat while a pass ended early because a file's requests were failed
                    while (batchLimit.hasPending()) {
                        // true means a full pass ended; false restarts the pass after nextPending
                        // failed a file's requests.
                        if (processLimit(batchLimit)) {
                            break;
                        }
                    }
                }

                timer.stop();

                // block until new work is queued
                synchronized (this) {
                    // Both queues are checked under the same monitor enqueue uses, so a task added
                    // after the drain either is seen here or wakes the wait.
                    while (inboundQueue.isEmpty() && outboundQueue.isEmpty()) {
                        idle = true;
                        wait();
                    }
                    idle = false;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Logging.logMessage(Logging.LEVEL_INFO, this, "object loader stopped");
        }
    }

    /**
     * Returns false at the first file whose requests had to be failed, leaving a fresh pass to the
     * caller, and returns true once every request got its budget.
     */
    private boolean processLimit(final PriorityBatchLimit limit) {
        // Issue reads for each queued request.
        for (Iterator iter = limit.getRequests().iterator(); iter.hasNext();) {
            ObjectLoadRequest request = (ObjectLoadRequest) iter.next();
            // budgetFor caps how many refs this request may start in this pass; a budget of 0
            // starts nothing.
            final int max = limit.budgetFor(request);

            // send read requests up to limit
            for (int i = 0; i < max; i++) {
                PendingObjectLoad nextLoad =
                        nextPending(request,
                                             request.nextRef());
                if (nextLoad == null) {
                    // requests of the file were failed, run again
                    return false;
                }

                assert ((Map) onlineDevices.get(nextLoad.getTargetDeviceId())).get(nextLoad.getFileId()) == nextLoad.getFileState();

                // Every load is tracked by its file state, even one already finished; only
                // unfinished loads take an in-flight slot and start a read.
                request.state.track(nextLoad);
                if (!nextLoad.isFinished()) {
                    // not complete process request and queue up read
                    limit.addInFlight(nextLoad);
                    startRead(nextLoad);
                }
            }

            // A request with no refs left frees its batch slot, while loads already started go on.
            if (request.remaining() == 0) {
                // there are no further refs to consider yet
                ((PriorityBatchLimit) batchLimitsByPriority.get(request.mode)).complete(request);
            }
        }

        return true;
    }

    /**
     * Reads from the head of the load's replica queue; the timer, device and file id travel with
     * ReadCallback to the read's outcome.
     */
    void startRead(final PendingObjectLoad load) {
        final LatencyTimer timer = objectReadLatency.start();

        final long deviceId = load.getTargetDeviceId();
        final String fileId = load.getFileId();
        final com.peldavik.common.common.ConfigHelper targetDevice = load.peekTargetDevice();

        // start read
        replicate(load.getFileState().getRequest(),
                           load.objectNumber, load.objectVersion,
                           load.getPriority(), targetDevice,
                           new ReadCallback(this, timer, fileId, load,
                                                      targetDevice, deviceId));
    }


    /**
     * The assertions state the contract: object numbers start at 0, versions at 1, and request,
     * device and handler are non-null.
     */
    private void replicate(final CapabilityRequest request, final long objectNumber,
                                   final long objectVersion, final ReplicationMode priority,
                                   final com.peldavik.common.common.ConfigHelper targetDevice,
                                   final ResultHandler handler) {
        assert targetDevice != null;
        assert request != null;
        assert objectNumber >= 0;
        assert objectVersion > 0;
        assert handler != null;
        
        // limit concurrency
        try(ContextScope scope = ExecutionContext.enter(priority.getReadLimit())) {
            // The read-limit scope covers issuing the call and closes when replicate returns or
            // throws.
            dataStore.getClient(targetDevice).replicate(request, objectNumber, objectVersion, handler);
        }
    }

    /**
     * Turns a received object into a block write on the target device. Each failure frees the
     * buffer and queues a FailedLoadTask, so failures are handled on the loader thread.
     */
    void writeReceived(final PendingObjectLoad pending, final ObjectReadResult result, final ReplicationMode priority) {
        assert result.getBuffer() != null;
        assert result.getBuffer().remaining() > 0;

        final long deviceId = pending.getTargetDeviceId();
        final String fileId = pending.getFileId();
        final long objectNumber = pending.objectNumber;
        // The byte count is taken before the buffer is handed to the write.
        final int writeBytes = result.getBuffer().remaining();
        final CapabilityRequest request = pending.getFileState().getRequest();
        final BlockWriteData write;
        try {
            write =
                    new BlockWriteData(objectNumber, result.getBlockInfo(),
                                                 request.getObjectInfo(),
                                                 result.getBuffer());
            // Rejects a result whose version differs from the version of the built write; for
            // example a result version 5 with a block version 4 fails with "Object version (5) and
            // max block version (4) differ".
            com.peldavik.rpc.RpcChecks.checkOrFail(write.getObjectVersion() == result.getObjectVersion(),
                    "Object version (%d) and max block version (%d) differ",
                    new Object[]{result.getObjectVersion(), write.getObjectVersion()});
        } catch (ErrorResponseException e) {
            BufferPool.free(result.getBuffer());
            enqueue(outboundQueue, new FailedLoadTask(this,
                    pending, e.getErrorResponse()));
            return;
        }
        final DeviceSession deviceSession =
            (DeviceSession) writableDevices.get(deviceId);
        // The device can be made unwritable by setDevice with a null handle while the read is
        // still running.
        if (deviceSession == null) {
            // device is no longer writable
            BufferPool.free(result.getBuffer());
            enqueue(outboundQueue, new FailedLoadTask(this,
                    pending, com.peldavik.rpc.RpcChecks.unavailable("device " + deviceId
                        + " is not available")));
            return;
        }

        final ThreadLock lock = deviceSession.lockSource.newLock();
        // limit concurrency
        try(ContextScope scope = ExecutionContext.enter(priority.getWriteLimit())) {
            // On success the buffer is not freed here; it goes to the write together with
            // ReplicateCallback, which also receives the result and byte count.
            deviceSession.client.replicate(request, write, result.getObjectCommitId(), result.getBuffer(), new ReplicateCallback(this,
                        lock, deviceSession, writeBytes, pending, result,
                        fileId, objectNumber, deviceId));
        }
    }

    /**
     * With no usable replicas, this fails every pending request of the file and returns null.
     * Otherwise it returns a load whose replica queue is in the order given by
     * prioritizeRegistered.
     */
    private PendingObjectLoad nextPending(final ObjectLoadRequest request,
                                                  final ObjectVersionRef nextRef) {
        Preconditions.checkState(isLoaderThread());

        final FileLoadState fileState = request.state;
        final Collection capabilities =
            fileState.getRequest().getReplicas();

        // Scan for valid capability at all?
        if (capabilities == null || capabilities.isEmpty()) {
            final long deviceId = fileState.getDeviceId();
            final String fileId = fileState.getFileId();
            assert fileState == findFile(deviceId, fileId);

            // process failures for all pending requests
            final RPC$RPCHeader$ErrorResponse error = capabilities == null
                ? noCapabilitiesError
                : noReplicasError;
            // The current request is among these, so the caller's request is failed and its slot
            // is freed too.
            final Collection failedRequests = fileState.pendingRequests();
            assert failedRequests.contains(request);
            for(Iterator iter = failedRequests.iterator(); iter.hasNext();) {
                ObjectLoadRequest failedRequest = (ObjectLoadRequest) iter.next();
                failedRequest.fail(error);
                failedRequest.finish();

                // Free batch slot
                ((PriorityBatchLimit) batchLimitsByPriority.get(failedRequest.mode)).complete(failedRequest);
            }

            // Detach pending state
            FileLoadState removed =
                (FileLoadState) ((Map) onlineDevices.get(deviceId)).remove(fileId);
            assert removed == fileState;
            removed.close();

            // null makes processLimit stop its pass, because requests in the limit were just
            // completed.
            return null;
        }

        // Order the replicas to read from.
        final Queue prioritized =
            dataStore.prioritizeRegistered(capabilities);
        assert prioritized.size() == capabilities.size();

        // The ordered replica queue belongs to this load alone; the last argument comes from the
        // priority's limit for the target device.
        return new PendingObjectLoad(fileState, request.mode,
                nextRef.getObjectNumber(), prioritized,
                ((PriorityBatchLimit) batchLimitsByPriority.get(request.mode)).limiterFor(fileState.getDeviceId()));
    }

    /**
     * Returns null when the device is offline or the file has no state.
     */
    private FileLoadState findFile(final long deviceId, final String fileId) {
        Preconditions.checkState(isLoaderThread());

        final Map deviceStates = (Map) onlineDevices.get(deviceId);
        if (deviceStates == null)
            return null;

        return (FileLoadState) deviceStates.get(fileId);
    }

    /**
     * Detaches a file's state only when it is idle. A busy state stays attached, and a missing
     * device or file does nothing.
     */
    final void removeFile(final long targetDeviceId, final String fileId) {
        Preconditions.checkState(isLoaderThread());

        final Map fileStates = (Map) onlineDevices.get(targetDeviceId);
        if (fileStates == null)
            return;

        FileLoadState state = (FileLoadState) fileStates.get(fileId);
        if (state == null) {
            // done, no state
            return;
        }

        if (state.isBusy()) {
            // still in use, leave it attached
            return;
        }

        // attached state, not busy => detach & process failed queue immediately
        FileLoadState removed = (FileLoadState) fileStates.remove(fileId);
        assert removed == state;
        Collection pendingQueue = removed.pendingRequests();
        // not busy => queue is empty
        assert pendingQueue.isEmpty() : "Unanswered RQs cleared: " + pendingQueue;
        removed.close();
    }

    /**
     * @param queue
     *            Queue (changed)
     * @param arrival
     *            Object (unchanged)
     */
    /** Hands the outcome of a read or write to the loader thread. */
    void enqueueCallback(final BatchTask task) {
        enqueue(outboundQueue, task);
    }

    /**
     * notifyAll fires only when a queue goes from empty to one item, since the loop waits only
     * when both queues are empty; waitUntilDrained also wakes on it.
     */
    private synchronized void enqueue(final Queue queue, final Object arrival) {
        queue.add(arrival);
        if (queue.size() == 1)
            notifyAll();
    }

    /**
     * Takes up to dest.length items in FIFO order under the monitor; for example 60 queued
     * callbacks and a 50-slot array leave 10 for the next cycle.
     */
    private synchronized int drainTo(final Queue queue, final Object[] dest) {
        int i = 0;
        Object next;
        while (i < dest.length && (next = queue.poll()) != null)
            dest[i++] = next;
        return i;
    }


    // ////////////////////////////////////////////////////////////////////////////////
    //
    // Observation helper
    //
    // ////////////////////////////////////////////////////////////////////////////////

    final boolean isLoaderThread() {
        // With assertions enabled, this fails if called before run has started.
        assert loaderThread != null;
        return loaderThread == Thread.currentThread();
    }


    // ////////////////////////////////////////////////////////////////////////////////
    //     
    // Static helpers
    //     
    // ////////////////////////////////////////////////////////////////////////////////

    private static boolean isAscending(final ObjectVersionRef[] elements) {
        // Requires strictly increasing numbers: 2, 5, 9 passes, while 2, 5, 5 fails at the second
        // 5.
        long lastNumber = elements[0].getObjectNumber();
        for (int i = 1; i < elements.length; ++i) {
            if (lastNumber >= elements[i].getObjectNumber())
                return false;

            lastNumber = elements[i].getObjectNumber();
        }

        return true;
    }

    /**
     * Worked example with three priorities and totalLimit 10: fractionSize is 7; the last priority
     * gets min(8, ceil(3.5)=4)=4, the middle one min(5, ceil(2.33)=3)=3, and the first min(3,
     * ceil(1.75)=2)=2. That assigns 9 slots and leaves a remainder of 1.
     */
    static Map splitBatchLimits(final int totalLimit) {
        final int priorities = ReplicationMode.values().length;
        Preconditions.checkArgument(totalLimit >= priorities);
        
        final Map batchLimits = new EnumMap(ReplicationMode.class);

        // the i-th priority counted from the last one gets 1/(i+1) of the
        // slots beyond one per priority, but at least one slot
        final int fractionSize = totalLimit - priorities;

        int assigned = 0;
        for (int i = 1; i <= priorities; ++i) {
            final int lowerHalf = Math.min(totalLimit - assigned - (priorities - i),
                Math.max(1, (int) Math.ceil(fractionSize
                * (1.0 / (i + 1.0)))));
            batchLimits.put(ReplicationMode.values()[priorities - i],
                                     lowerHalf);
            assigned += lowerHalf;
        }

        final int remainder = totalLimit - assigned;
        // Each share is capped so that the later priorities keep one slot each, so the assigned
        // slots never exceed totalLimit. For
        // example, a fractionSize of 0 gives one slot per priority.
        assert remainder >= 0;
        // Leftover slots all go to DEFAULT; in the example above its share grows by one.
        if (remainder > 0) {
            // assign remaining units to DEFAULT
            batchLimits.put(ReplicationMode.DEFAULT,
                                     (Integer) batchLimits.get(ReplicationMode.DEFAULT) + remainder);
        }

        return batchLimits;
    }

    /**
     * Registry key shared by DeviceAddTask and DeviceRemovalTask; device 7 gives
     * "device-7-objectloader".
     */
    static String deviceThreadName(long deviceId) {
        return "device-" + deviceId + "-objectloader";
    }

}
