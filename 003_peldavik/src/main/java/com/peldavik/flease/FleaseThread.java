/*
 * Single worker thread that runs the flease engine. Public calls from other threads wrap their
 * work in FleaseTask objects and add them to a blocking queue. The run loop polls that queue,
 * advances a timer wheel of delayed callbacks, periodically cleans up acceptor cells and runs the
 * queued tasks in batches. Callers that need a result, such as getSnapshot and awaitTimer, block
 * on a shared object until the task running on this thread notifies them. shutdown sets the
 * stopped flag and queues an empty task so that a waiting poll returns.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.proposer.DeviceHandler;
import com.peldavik.flease.proposer.DeviceHandlerImpl;
import com.peldavik.flease.timer.CellUpdater;
import com.peldavik.flease.timer.LeaseTimers;
import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.DurationFormat;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This thread is used to run flease processing.
 * <p/>
 * Other threads hand their work over through a queue, which is processed sequentially together with the
 * timer wheel.
 */
public class FleaseThread extends LifecycleThread implements FleaseService, CellUpdater {
    public final static int MAX_BATCH_SIZE = 10;

    public final static int MAX_QUEUE_SIZE = 10;

    public final static boolean ENABLED_FLAG = true;

    public final static boolean DISABLED_FLAG = false;

    /**
     * Multiplied by config.getMaxLeaseTimeoutMs() in run to give the spacing between
     * acceptor.cleanupCells calls; with the default 3 and a maximum lease timeout of 10000, a
     * cleanup runs once now has advanced 30000 past the previous one.
     */
    static final IntegerConstant ACCEPTOR_CLEANUP_INTERVAL =
            new IntegerConstant("flease.stage.acceptorCleanupInterval", 3);

    /**
     * If the given thread priority is greater than 0 the flease thread runs at the given
     * real time priority.
     * <p>
     * Otherwise the flease thread runs at the priority level given by {@link FleaseThread#OTHER_PRIORITY}.
     * </p>
     */
    static final IntegerConstant REALTIME_PRIORITY = new IntegerConstant("flease.stage.threadRealtimePriority", -1);

    /** Sets the priority which is used when {@link FleaseThread#REALTIME_PRIORITY} is not set. */
    static final IntegerConstant OTHER_PRIORITY = new IntegerConstant("flease.stage.threadOtherPriority", 4);

    /** Set to true for creating affinity between core and flease thread. */
    static final BooleanConstant PIN_THREAD = new BooleanConstant("flease.stage.pinThread", true);

    /** Tracks how far the poll wait overran its expected duration. */
    static final LatencyMetric POLL_WAIT_DELAY =
          new LatencyMetric(
          "/flease/poll_wait_delay",
          "Duration of poll wait return, if the expected maximal duration is exceeded", LatencyMetric.DEFAULT_BOUNDS);

    /** Tracks the duration of processing the timer wheel backlog. */
    static final LatencyMetric TIMER_WHEEL_DURATION =
          new LatencyMetric(
                  "/flease/timer_wheel_processing_duration",
                  "Duration of processing current batch of flease messages", LatencyMetric.DEFAULT_BOUNDS);

    /** Tracks the duration of flease message processing. */
    static final LatencyMetric MESSAGE_BATCH_DURATION =
          new LatencyMetric("/flease/message_batch_processing_duration",
                  "Duration of processing current batch of flease messages", LatencyMetric.DEFAULT_BOUNDS);

    /** Counts the times the last timer check is more then 1000ms ago. */
    static final Counter2 TIMER_LATE =
          new Counter2("/flease/timer_late", Metrics$MetricDescription$Unit.NO_UNIT,
                  "Slow processing events");
                  
    /**
     * Cell table shared with the device handler's users, the lease timers and the tasks;
     * lookupCell and flush reach it directly from the calling thread.
     */
    final CellTable cells;

    /**
     * Target of the work of the queued tasks; it is built last in the constructors because it
     * needs the cells, timers, resolver, processor and database.
     */
    final Acceptor acceptor;

    final DeviceHandler deviceHandler;

    private final LeaseTimers timers;

    /**
     * Timer wheel of delayed callbacks, advanced only by run; scheduleRetry and the resolvers add
     * entries to it.
     */
    private final TimerWheel backoff;

    /**
     * Hand-over point between caller threads and run; the first constructor makes it an unbounded
     * LinkedBlockingDeque, the second an ArrayBlockingQueue of 50000, whose add throws
     * IllegalStateException once full.
     */
    private final BlockingQueue queue;

    private final FleaseConfig config;

    /**
     * Optional watchdog; volatile so that run sees a watchdog set from another thread after start,
     * and run calls startCycle on it at each loop pass and terminate on exit.
     */
    private volatile StallWatchdog listener;

    /**
     * Volatile so that shutdown from another thread ends the loop; run checks it before each poll,
     * right after each poll and after an interrupt.
     */
    private volatile boolean stopped;

    /**
     * Builds the full wiring: one ThreadCellResolver over the timer wheel is shared by the
     * CellProcessor and the acceptor, and a CellRouter lets the device handler feed messages
     * straight to the acceptor. The order matters: the device handler needs router and processor,
     * the cell table needs the device handler, and the acceptor needs all of them, while router
     * and resolver hold only this thread and read its acceptor field later, at call time.
     */
    public FleaseThread(FleaseConfig config, String sLogDir, MessageProcessor processor, boolean isSimulation,
                        FleaseTransport transport, FleaseCallback callback)
          throws IOException {
        super(config.getLabel() + "Flease-" + config.getOwner());
        assert (null != processor);
        assert null != callback;
        assert config.getEndpoint() != null;

        this.backoff = new TimerWheel(10, 100, 120);

        this.queue = new LinkedBlockingDeque();
        stopped = false;

        this.config = config;

        // the resolver schedules callbacks via the timer wheel; processor and acceptor share it
        ThreadCellResolver resolver = new ThreadCellResolver(this, backoff);
        String owner = config.getOwner();
        // One metric timer per owner, tagged "id=" plus the owner, measures each
        // CellProcessor.handle call.
        MetricTimer monitor = Acceptor.PROCESSING_METRIC.newTimer("id=" + owner);

        // the cell router feeds messages directly to the acceptor
        CellRouter cellRouter = new CellRouter(this);

        CellProcessor cellProcessor = new CellProcessor(this, monitor, processor, resolver, owner);

        this.deviceHandler = new DeviceHandlerImpl(config, cellRouter, cellProcessor, callback, this, transport);

        cells = new CellTable(config.getOwner(), config.getOwnerHash(), config.getCellTimeoutMs(),
                config.getMaxLeaseTimeoutMs(), transport, deviceHandler);

        // In simulation mode the acceptor state is not stored.
        AcceptorDatabase db = null;
        // Simulation leaves db null; the acceptor then receives null and the lease timers get
        // instance id 0 instead of the database's instance id.
        if (!isSimulation) {
            db = new AcceptorDatabase(config, sLogDir);
        }

        timers =
                new LeaseTimers(cells, this, config, transport, (db != null) ? db.getInstanceId() : 0);
        acceptor = new Acceptor(cells, config,
                timers, deviceHandler, callback, resolver, processor, db);
    }

    /**
     * Variant that takes a ready device handler, bounds the queue at 50000 tasks and gives the
     * acceptor an AcceptorCellResolver over the same timer wheel.
     */
    public FleaseThread(FleaseConfig config, String sLogDir, MessageProcessor processor, boolean isSimulation,
                        FleaseTransport transport, FleaseCallback callback, DeviceHandler deviceHandler)
          throws IOException {
        super(config.getLabel() + "flease-" + config.getOwner());
        assert (null != processor);
        assert null != callback;
        assert config.getEndpoint() != null;

        this.backoff = new TimerWheel(10, 100, 120);

        this.queue = new ArrayBlockingQueue(50000);
        stopped = false;

        this.config = config;

        this.deviceHandler = deviceHandler;

        cells = new CellTable(config.getOwner(), config.getOwnerHash(), config.getCellTimeoutMs(),
                config.getMaxLeaseTimeoutMs(), transport, deviceHandler);

        // In simulation mode the acceptor state is not stored.
        AcceptorDatabase db = null;
        if (!isSimulation) {
            db = new AcceptorDatabase(config, sLogDir);
        }

        timers =
                new LeaseTimers(cells, this, config, transport, (db != null) ? db.getInstanceId() : 0);

        acceptor = new Acceptor(cells, config, timers, deviceHandler, callback,
                new AcceptorCellResolver(this, backoff), processor, db);
    }

    @Override
    public String getDeviceName() {
        return config.getOwner();
    }

    /**
     * May be called at most once, as the assert checks; the watchdog is attached to this thread
     * before the volatile write makes it visible to run.
     */
    public void setListener(StallWatchdog watchdog) {
        assert (listener == null);
        watchdog.attachThread(this);
        listener = watchdog;
    }

    @Override
    public Lease lookupCell(ByteString cellId) {
        // Runs on the caller's thread rather than through the queue, opening the cell with the
        // current TimeSync microsecond time.
        long now = TimeSync.getMicros();

        return cells.openFastCell(acceptor, cellId, now);
    }

    /**
     * Sends messages.
     */
    @Override
    public void sendMessages(ByteString cellId, List messages) {
        assert messages != null;
        // Only enqueues; the acceptor sends the messages later on this thread, in queue order
        // relative to the other tasks.
        queue.add(new SendMessagesTask(this, cellId, messages));
    }

    @Override
    public void processMessages(ByteString cellId, List messages) {
        assert messages != null;
        queue.add(new ProcessMessagesTask(this, cellId, messages));
    }

    @Override
    public void updateFlag(final ByteString cellId, final boolean value, final ResultHandler callback) {
        // The callback is completed on the flease thread after the acceptor has updated the flag.
        queue.add(new UpdateFlagTask(this, cellId, value, callback));
    }

    @Override
    public void setEnabled(final boolean value, final ResultHandler callback) {
        queue.add(new SetEnabledTask(this, value, callback));
    }

    public boolean isRunning() {
        return !stopped;
    }

    @Override
    public SortedMap getSnapshot() throws InterruptedException {
        // The snapshot is assembled on the flease thread, which hands it over through this reference.
        AtomicReference result = new AtomicReference();
        queue.add(new SnapshotTask(this, result));

        // SnapshotTask sets the map and notifies under the same monitor, so checking get() inside
        // the synchronized block keeps a result set before wait is reached from being missed.
        // Because the task must run on this thread, calling this from the flease thread itself
        // would block forever.
        synchronized (result) {
            if (result.get() == null) {
                result.wait();
            }
            return (SortedMap) result.get();
        }
    }

    @Override
    public String getCellInfo(ByteString cellId) {
        // Reads the acceptor directly on the calling thread, not through the queue.
        return acceptor.getCellInfo(cellId);
    }

    @Override
    public void queueTimer(FleaseMessage event) {
        assert event.getSender() != null;
        // The event later reaches acceptor.processEvent on this thread; its sender must already be
        // set.
        queue.add(new QueueTimerTask(this, event));
    }

    @Override
    public void applyUpdate(ByteString cellId, String remoteEntityId, long remoteInstanceId) {
        // Runs on this thread when an ApplyUpdateTask queued by queueUpdate executes, and calls
        // the acceptor directly.
        acceptor.applyUpdate(cellId, remoteEntityId, remoteInstanceId);
    }

    @Override
    public void removeCell(ByteString cellId) {
        cells.logStatus(cellId);
    }

    /**
     * The main loop of this thread does the following:
     * <ul>
     * <li>Check if we have to run Flease timers because we are behind schedule or they just expired</li>
     * <li>Idle and wait for the next timer</li>
     * <li>Clean up ACCEPTOR cells if they expired</li>
     * <li>Send ACCEPTOR a batch of messages to be processed</li>
     * </ul>
     */
    @Override
    public void run() {
        // Names the native thread, then applies a real-time priority when REALTIME_PRIORITY is
        // positive, otherwise the normal priority when OTHER_PRIORITY is positive, otherwise
        // leaves the priority unchanged.
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());

        if (REALTIME_PRIORITY.get() > 0) {
            CpuPinning.trySetRTPriority(REALTIME_PRIORITY.get(), -19);
        } else if (OTHER_PRIORITY.get() > 0) {
            CpuPinning.setPriority(OTHER_PRIORITY.get());
        }

        // Pinning is tried only when a "lowlatency" CPU pool exists and PIN_THREAD is set; a
        // failed pin is only logged and the thread runs on unpinned.
        Set lowlatencyCores = CpuPoolManager.getInstance().getPool("lowlatency");
        if (lowlatencyCores != null && PIN_THREAD.get()) {
            if (CpuPinning.pinToCoreCollection(lowlatencyCores)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Pinned flease thread for for device %s to cores %s", config.getOwner(),
                        lowlatencyCores);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Could not pin flease thread for device %s to cores %s", config.getOwner(),
                        lowlatencyCores);
            }
        }

        // Thread-local marker for the acceptor; it is removed again after the loop ends.
        Acceptor.IN_FLEASE_THREAD.set(true);

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread is running.");

        // acceptorCleanUpTimer starts at 0, so the first pass whose now has reached
        // cleanUpIntervalUs runs a cleanup.
        long cleanUpIntervalUs = ACCEPTOR_CLEANUP_INTERVAL.get() * config.getMaxLeaseTimeoutMs();
        long acceptorCleanUpTimer = 0;
        // The first poll waits 10; afterwards waitTime is the value returned by backoff.advance,
        // or 0 after a batch so that the next poll does not block.
        long waitTime = 10;
        long lastTimerTime = 0;
        long lastTimerDuration = 0;
        long lastAcceptorCleanUpDuration = 0;
        notifyStarted();
        
        // Reused across passes; it holds the polled task plus up to 25 drained ones, 26 in all.
        Deque batch = new ArrayDeque(26);
        int logMessageCount = 0;
        long lastMessageBatchDuration = 0;
        while (!stopped) {
            if (listener != null) {
                listener.startCycle();
            }
            try {
                // Taken before the poll so that idleTimeUs can show how far the poll overran its
                // waitTime.
                long processingStartTime = TimeSync.getMicros();

                // # Get and process next message or timeout
                FleaseTask event = (FleaseTask) queue.poll(waitTime, TimeUnit.MILLISECONDS);

                // A shutdown during the poll exits before any timer or task runs, so the
                // ShutdownTask that woke the poll is never run.
                if (stopped) {
                    break;
                }

                long now = TimeSync.getMicros();
                // Overrun of the poll beyond the start time plus waitTime; only positive values
                // are recorded in POLL_WAIT_DELAY, multiplied by 1000.
                long idleTimeUs = now - (processingStartTime + waitTime);
                if (idleTimeUs > 0) {
                    POLL_WAIT_DELAY.record(idleTimeUs * 1000L);
                }

                // only run the timer wheel if we either are late or have no message or a message whose scheduled time
                // has been reached
                if (event == null  || (now >= (lastTimerTime + waitTime))) {
                    // Counts TIMER_LATE and warns when a previous timer run exists and more than
                    // 1000 has passed since it; lastTimerTime 0 means no run yet, so the first
                    // pass never warns. The message reports the durations recorded in earlier
                    // passes.
                    if ((lastTimerTime > 0) && (now - lastTimerTime
                                                > 1000)) {
                        // put something into the logs for later debugging
                        TIMER_LATE.increment();
                        Logging.logMessage(Logging.LEVEL_WARN, this,
                                "Last flease timer check more %d ms ago, system seems to be slow:\n"
                                        + " %s timer processing\n %s acceptor cell cleanup\n %s message batch "
                                        + "processing (size: "
                                        + "%d)\n %s blocked waiting for messages (expected limit: "
                                        + "%s)\nmessage: %s elements: %d",
                                now - lastTimerTime, DurationFormat
                                .formatMicros(lastTimerDuration),
                                DurationFormat.formatMicros(
                                        lastAcceptorCleanUpDuration),
                                DurationFormat.formatMicros(lastMessageBatchDuration),
                                logMessageCount, DurationFormat
                                .formatDuration(
                                        now - processingStartTime),
                                DurationFormat.formatDuration(waitTime),
                                ((event != null) ? "yes" : "no"), queue
                                        .size());
                    }

                    // Times the advance for TIMER_WHEEL_DURATION and for the durations reported by
                    // a later late warning.
                    LatencyTimer backoffProcessingMonitor = TIMER_WHEEL_DURATION.startTimer();

                    // ## Timeout has expired
                    // Execute pending delayed events which have expired
                    waitTime = backoff.advance(now);
                    // The value returned by advance becomes the next poll timeout; this assert,
                    // checked only with assertions enabled, expects it below 1000.
                    assert waitTime < 1000 : "Next flease run scheduled in " +waitTime  +
                          "ms, exceeding the maximum of 1000ms.";

                    lastTimerTime = now;
                    lastTimerDuration = backoffProcessingMonitor.stop();
                } else {
                    // No timer run in this pass, so a later warning must not report an old
                    // duration.
                    lastTimerDuration = 0;
                }

                // Cleanup old cells
                lastAcceptorCleanUpDuration = 0;
                // Cleanup runs on this pass whether or not a task arrived, as soon as the interval
                // since the last cleanup has passed.
                if (now >= (acceptorCleanUpTimer + cleanUpIntervalUs)) {
                    lastAcceptorCleanUpDuration = acceptor.cleanupCells();
                    acceptorCleanUpTimer = now;
                }

                // # Process messages from queue
                if (event == null) {
                    // An empty poll resets the batch figures so that a later late warning reports
                    // no stale batch.
                    logMessageCount = 0;
                    lastMessageBatchDuration = 0;
                    continue;
                }
                // Decrease waitTime, so we do not wait again later.
                waitTime = 0;

                // With waitTime now 0, the next pass polls without blocking and its timer
                // condition now >= lastTimerTime + 0 holds, so the timers run between consecutive
                // batches.
                LatencyTimer batchTimer = MESSAGE_BATCH_DURATION.startTimer();
                batch.add(event);
                // drainTo moves at most 25 more tasks without blocking, so one pass runs at most
                // 26 newly taken tasks before the timers get another turn.
                queue.drainTo(batch, 25);
                logMessageCount = batch.size();

                while (!batch.isEmpty()) {
                    FleaseTask pendingEvent = (FleaseTask)batch.removeFirst();
                
                    // Tasks run on this thread in queue order; a throwable from one goes to
                    // handleCrash, and the tasks still in batch stay there and run ahead of later
                    // ones once the next task arrives.
                    pendingEvent.run();

                    // Queue latency runs from the task's start nanos to just after it ran, divided
                    // by 1000, and is recorded on the acceptor.
                    long inQueueUs = (TimeSync.getNanos() - pendingEvent.getStartNanos()) / 1000L;
                    acceptor.recordQueueLatency(inQueueUs);
                }
                lastMessageBatchDuration = batchTimer.stop();
                // Warns when the batch timer reports more than 800000 for the batch; the logged
                // count is the number of tasks taken in this pass.
                if (lastMessageBatchDuration > 800000) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                       "Flease time of %s for processing %d messages exceeds limit of %s.",
                                       DurationFormat.formatMicros(lastMessageBatchDuration),
                                       logMessageCount,
                                       DurationFormat.formatMicros(800000L));
                }
            } catch (InterruptedException ex) {
                // The interrupt flag stays cleared, so the next poll waits again. The loop ends only
                // if stopped is set; otherwise it continues.
                // retry
                if (stopped) {
                    break;
                }
            } catch (Throwable t) {
                // Any other throwable from a pass is passed to handleCrash, and the loop then
                // checks stopped again.
                handleCrash(t);
            }
        }

        // After the loop the watchdog is terminated, the acceptor shut down and the thread-local
        // removed before notifyStopped, so a caller waiting for the stop sees all of this done.
        if (listener != null) {
            listener.terminate();
        }

        acceptor.shutdown();

        Acceptor.IN_FLEASE_THREAD.remove();

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread was stopped.");
        notifyStopped();
    }

    @Override
    public void releaseLease(ByteString cellId, boolean returnCell, ResultHandler callback) {
        // Queues an UpdateFlagTask with flag false, the same task updateFlag uses, whose callback
        // is completed after the flag update.
        queue.add(new UpdateFlagTask(this, cellId, false, callback));
    }

    @Override
    public void updateReplicaList(ByteString cellId, List replicas) {
        queue.add(new ReplicaListTask(this, cellId, replicas));
    }

    @Override
    public void flush() {
        // Clears the cell table directly on the calling thread, not through the queue.
        cells.clearCells();
    }

    @Override
    public void shutdown() {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "received shutdown call...");
        // Setting stopped before queuing the ShutdownTask makes the woken poll see stopped and
        // exit; tasks still in the queue are not run.
        stopped = true;
        queue.add(new ShutdownTask(this));
    }

    /**
     * Blocks the caller until the TimerFireTask has fired the timer on this thread, or until a
     * wait of 1000 and then a further 2000 milliseconds has passed; on timeout it returns
     * normally, so callers cannot tell whether the timer fired. Calling it from the flease thread
     * would only time out, since the task cannot run meanwhile.
     */
    void awaitTimer(final FleaseMessage event) throws InterruptedException {
        assert event.getSender() != null;
        final AtomicBoolean done = new AtomicBoolean();
        queue.add(new TimerFireTask(this, event, done));
        synchronized (done) {
            done.wait(1000);
        }
        if (done.get() == false) {
            synchronized (done) {
                done.wait(2000);
            }
        }
    }

    void queueUpdate(final ByteString cellId, final String remoteEntityId, final long remoteInstanceId) {
        // Defers applyUpdate to the flease thread through an ApplyUpdateTask.
        queue.add(new ApplyUpdateTask(this, cellId, remoteEntityId, remoteInstanceId));
    }

    void awaitDrained() throws InterruptedException {
        // Checks every 100 ms until the queue is empty; an empty queue means the tasks were taken
        // by run, not that the last batch has finished.
        while (!queue.isEmpty()) {
            Thread.sleep(100L);
        }
    }

    void scheduleRetry(FleaseMessage event, int defaultRetryMs) {
        // Marks the message as a retry and puts a CellTimeoutTask on the timer wheel, which fires
        // once a later backoff.advance in run reaches the delay and then gives the message to its
        // cell's proposer.
        event.markRetry();
        backoff.schedule(defaultRetryMs, new CellTimeoutTask(this, event));
    }

    CellTable getCells() {
        return cells;
    }

    DeviceHandler getDeviceHandler() {
        return deviceHandler;
    }

    LeaseTimers getTimers() {
        return timers;
    }
}
