/*
 * Runs all registered flease stages on one dedicated thread. Callers enqueue tasks, and run drains
 * the queue in batches while also driving the retry timer wheel and the periodic per-stage
 * cleanup. The stage map is copy-on-write: registerStage and unregisterStage are synchronized,
 * build a new map and publish it through a volatile field, so getStage and the loop read it
 * without locks. Shutdown sets a volatile flag and enqueues a task that wakes the blocked poll.
 * The loop then notifies the observer, shuts down every remaining stage and clears the running
 * flag.
 */
package com.peldavik.flease;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.TimeConstant;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.queue.StageEngine;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuTopology;
import com.peldavik.foundation.ErrorHandler;
import com.peldavik.foundation.concurrent.TaskQueue;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.MetricScope;
import com.peldavik.monitoring.metrics.Timer;
import com.peldavik.util.SizeFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * @brief mFLease thread currently executing a set of FleaseStages.
 */
public class FleaseThread
    extends Thread
    implements FleaseHost
{
    /**
     * Tick length passed as the first argument to the retry timer wheel; 10 ms as declared.
     */
    private static final TimeConstant timerInterval = new TimeConstant(
            "flease.timerInterval", 10, TimeUnit.MILLISECONDS);

    /**
     * Immutable map from stage id to StageRunner. It is replaced as a whole on every register or
     * unregister, so readers never see a half-updated map.
     */
    private volatile Map stages;

    // Queue of tasks processed by the flease thread.
    private final TaskQueue messageQueue;


    /**
     * Timer wheel shared with the stage manager; run processes it and uses its result as the next
     * poll timeout.
     */
    private final TimerWheel retryTimer;

    // The stage manager API offered to stages.
    final StageManager stageManager;



    /**
     * Copied into each stage's params; it also scales the cleanup interval in run, as the base
     * interval times this value.
     */
    private final int periodMultiplier;
    private final int minLease;
    private final int maxLease;
    private final int timeoutMs;
    /** Optional observer in charge. */
    private volatile FleaseObserver observer;

    /**
     * The settings are stored here and copied into every stage's params at registration; the
     * constructor does not start the thread.
     */
    public FleaseThread(int periodMultiplier, int minLease, int maxLease,
            int timeoutMs, String baseName) {
        super(baseName + "mFlease");
        this.periodMultiplier = periodMultiplier;
        this.minLease = minLease;
        this.maxLease = maxLease;
        this.timeoutMs = timeoutMs;
        this.stages = Collections.emptyMap();
        messageQueue = new TaskQueue();
        retryTimer = new TimerWheel((int)timerInterval.getInMs(), 100, 120);
        stageManager = new StageManagerImpl(this, retryTimer);
    }

    /**
     * Sets observer for this thread.
     */
    public void setObserver(FleaseObserver observer) {
        // Only one observer may be set, and attach runs before the field is written, so the loop
        // never calls an observer that was not attached.
        assert this.observer == null;
        observer.attach(this);
        this.observer = observer;
    }



    /**
     * Creates and registers a new flease stage.
     *
     * <p>The returned object must be used for all communication with the
     * flease thread regarding the new stage.
     *
     * @throws IOException
     *             if the stage cannot be created.
     * @throws IllegalArgumentException
     *             if a stage with the same id is already registered.
     */
    public synchronized FleaseStage registerStage(FleaseNode node,
            FleaseRegistry registry, String label, boolean enabled, FleaseConflictHandler conflictHandler, FleaseListener listener)
            throws IOException {

        // The stage id comes from the params built here, not from label; label only goes into the
        // stage identity.
        FleaseParams params = new FleaseParams(periodMultiplier, minLease,
                maxLease, node, node.toString(), timeoutMs, enabled, 0, null);
        String id = params.getId();
        assert !id.isEmpty();
        // The check runs under the method's lock, so two concurrent registrations of the same id
        // cannot both pass it.
        if (stages.containsKey(id)) {
            throw new IllegalArgumentException("FleaseStage " + id + " is already registered.");
        }
        StageOwner owner = new StageOwner(this, id);

        // Metrics associated with the lifecycle of this stage.
        MetricScope metricScope = StageRunner.metricsRegistry.createMetrics(
                "id=" + id);
        StageEngine engine = new StageEngine(params,
                new StageSender(this, id), new StageReceiver(this, metricScope,
                        registry, id), listener, owner, conflictHandler);
        StageContext ctx = new StageContext(params.getId(),
                    params.getMinLease(), params.getMaxLease(),
                    params.getTimeoutMs(), conflictHandler, engine);
        StageIdentity identity = new StageIdentity(params, label);
        // The acceptor drops every message except learn messages until this time; see
        // Acceptor.handle.
        long recoveryUntil = identity.getRecoveryUntil();


        Acceptor acc = new Acceptor(ctx, owner, params, conflictHandler, recoveryUntil);
        // Copy, modify, then publish: the volatile write below makes the new runner visible to the
        // flease thread in one step.
        Map stages = new HashMap(this.stages);
        StageRunner runner = new StageRunner(ctx, params, acc,
                    engine, listener, stageManager, registry, identity);
        stages.put(id, runner);
        this.stages = Collections
                .unmodifiableMap(stages);
        return new FleaseStageHandle(this, id);
    }

    /**
     * Unregisters an existing flease stage.
     *
     * @throws IllegalArgumentException
     *             if the id that is passed does not exist.
     */
    public synchronized void unregisterStage(String id) {

        assert !id.isEmpty();

        // An unknown id throws instead of being ignored, so a second unregister of the same id
        // fails.
        if(!stages.containsKey(id))
                throw new IllegalArgumentException("FleaseStage " + id + " is not registered.");

        Map stages = new HashMap(this.stages);
        StageRunner runner = (StageRunner) stages.remove(id);
        // The runner is shut down on the caller's thread before the map without it is published.
        runner.shutdown();
        this.stages = Collections
                        .unmodifiableMap(stages);
    }


    /**
     * Set by shutdown from any thread; the loop reads it before each poll and again right after
     * each poll returns.
     */
    private volatile boolean shutdownRequested;

    public void shutdown()
    {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "received shutdown call...");
        shutdownRequested = true;
        // The task wakes a poll that may otherwise block for the whole current wait, so the loop
        // sees the flag promptly.
        enqueue(SHUTDOWN_TASK);
    }

    @Override
    public StageRunner getStage(String id) {
        assert !id.isEmpty();
        return (StageRunner) stages.get(id);
    }

    @Override
    public void enqueue(StageTask task) {
        messageQueue.put(task);
    }

    @Override
    public void run() {
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());
        // A real-time priority takes precedence; the nice value is applied only when no real-time
        // priority is configured.
        if ( Tunables.rtPriority.get() > 0 ) {
            CpuPinning.trySetRTPriority(Tunables.rtPriority.get(), -19);
        } else if ( Tunables.nicePriority.get() > 0 ) {
            CpuPinning.setPriority(Tunables.nicePriority.get());
        }

        Set cores = CpuTopology.getInstance().getCoreSet(
                "lowlatency");
        // Pinning happens only when a core set named lowlatency exists and the tunable allows it;
        // a failed pin is logged, not fatal.
        if (cores != null && Tunables.pinFleaseThread.get()) {
            if (!CpuPinning.pinToCores(cores)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Could not pin flease thread to cores %s", cores);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Pinned flease thread to cores %s", cores);
            }
        }

        // Mark this thread as the flease thread.
        StageRunner.runningFlag.set(true);

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread is running.");

        // renewalCheckWait starts at 10 until the timer wheel sets it, and lastSlowCheck stays 0
        // until the first timer run. The three time values and count describe the previous
        // iteration and are used only by the slow-system warning.
        long lastRenewalCheck = 0;
        long renewalCheckWait = 10;
        long lastSlowCheck = 0;
        long timerTime = 0, renewalTime = 0, processTime = 0;
        int count = 0;

        // For example, a base of 100 ms and a multiplier of 3 runs pendingWork on all stages at
        // most every 300 ms.
        long renewalCheckInterval = Tunables.baseIntervalMs.get()*periodMultiplier;

        while (!shutdownRequested) {
            if (observer != null) {
                observer.beforeIteration();
            }

            try {
                // Wait for the next message or at most renewalCheckWait ms.
                long waitStart = Clock.now();
                StageTask task = (StageTask) messageQueue
                        .poll(renewalCheckWait);

                // If the flag is seen after waking, the loop ends without running the dequeued
                // task.
                if (shutdownRequested) {
                    break;
                }

                long now = Clock.now();
                // Measures how much longer than planned the poll took. For example, a 10 ms wait
                // starting at 1000 that wakes at 1013 records 3, scaled by 1000.
                long overdue = now
                        - (waitStart + renewalCheckWait);
                if (overdue > 0) {
                    Tunables.sleepMetric.record(overdue*1000);
                }


                // Timers are skipped while messages arrive before the next
                // scheduled timer run.
                if (task != null && now < lastSlowCheck + renewalCheckWait) {
                    // Example: after a timer run at 200 with a 10 ms wait, a task arriving at 204
                    // skips the timers, while one at 210 or later runs them. Because a processed
                    // batch sets the wait to 0, the iteration after a batch always runs the
                    // timers.
                    timerTime = 0L;
                } else {
                    // Warns when more than 1000 time units have passed since the last timer run,
                    // reporting the previous iteration's timings. It is skipped before the first
                    // run, while lastSlowCheck is still 0.
                    if (lastSlowCheck > 0
                            && now > (lastSlowCheck + 1000)) {
                        Tunables.slowCheckCounter.increment();
                        Logging.logMessage(
                                Logging.LEVEL_WARN,
                            this, "Last flease timer check "
                                + "more %d ms ago, system seems to be slow:\n %s timer processing\n %s acceptor cell cleanup\n %s message batch processing (size: %d)\n %s blocked waiting for messages (expected limit: %s)\nmessage: %s elements: %d",
                                (now - lastSlowCheck),
                                SizeFormatter.formatNanos(timerTime),
                                SizeFormatter.formatNanos(renewalTime),
                                SizeFormatter.formatNanos(processTime),
                                count, SizeFormatter.formatMillis(now - waitStart),
                                SizeFormatter.formatMillis(renewalCheckWait),
                                task != null ? "yes" : "no", messageQueue.size());
                    }
                    // Handle timeouts
                    Timer timerTimer = Tunables.timerMetric.start();
                    // The wheel fires due timers and returns how long to wait for the next one;
                    // that value becomes the next poll timeout.
                    renewalCheckWait = retryTimer.process(now);
                    assert renewalCheckWait < 1000 : "Next flease run scheduled "
                            + "in " + renewalCheckWait + "ms, exceeding the maximum of 1000ms.";
                    lastSlowCheck = now;
                    timerTime = timerTimer.elapsedNanos();
                }

                // Periodically clean up the acceptor cells of all stages.
                renewalTime = 0L;
                // The time values returned by each stage's pendingWork are summed into
                // renewalTime, which the slow warning formats as nanoseconds.
                if (now >= lastRenewalCheck + renewalCheckInterval) {
                    for (Object stage : stages.values()) {
                        renewalTime += ((StageRunner) stage).pendingWork();
                    }
                    lastRenewalCheck = now;
                }

                count = 0;
                if (task == null) {
                    processTime = 0L;
                    // An empty poll skips batch processing, and the wait set by the timer wheel
                    // stays in effect.
                    continue;
                }
                // With a wait of 0, the timer condition above is false on the next iteration, so
                // the wheel runs and sets a fresh wait.
                renewalCheckWait = 0;
                final long maxMessages = 25;

                // Process up to maxMessages queued tasks in one batch.
                Timer processTimer = Tunables.processMetric.start();
                do {
                    task.run();
                } while ((++count != maxMessages) && (task = (StageTask) messageQueue.poll()) != null);
                processTime = processTimer.elapsedNanos();
                // 800000 ns is 0.8 ms; a longer batch is logged but not cut short.
                if (processTime > 800000) {
                    Logging.logMessage(
                            Logging.LEVEL_WARN,
                        this, "Flease time of %s for processing %d messages"
                            + " exceeds limit of %s.", SizeFormatter.formatNanos(processTime),
                            count, SizeFormatter.formatNanos(800000));
                }
            } catch (InterruptedException iex) {
                // The interrupt flag stays cleared, so the next poll waits again. The loop keeps
                // going unless shutdown was requested.
                if (shutdownRequested) {
                    break;
                }
            } catch (Throwable thr) {
                // A failure thrown by a task also lands here and ends the current batch. The tasks
                // still queued run in later iterations.
                ErrorHandler.handleUncaught(thr);
            }
        }

        // After the loop, the observer is told first, then every stage still registered is shut
        // down on this thread.
        if (observer != null) {
            observer.afterLoop();
        }

        for (Object stage : stages.values()) {
            ((StageRunner) stage).shutdown();
        }

        // Clears the marker set at start, so this thread is no longer flagged as the flease
        // thread.
        StageRunner.runningFlag.remove();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread was stopped.");
    }
}
