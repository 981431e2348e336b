/*
 * Wraps an OperationTask for the scheduler: most task calls go straight to the wrapped delegate,
 * while this class keeps its own lifecycle state and scheduling priority packed into one
 * AtomicInteger. A runnable starts BLOCKED, may become READY, then RUNNING, and ends FINISHED;
 * BLOCKED can also start directly, BLOCKED or READY can be cancelled or expired, and fail forces
 * any state to FINISHED. Each transition is a compare-and-set or getAndSet on that one int, so
 * concurrent starts, upgrades and cancels see a single winner, and each successful transition is
 * reported to SchedulerMetrics. RunnableQueue relies on conflictsWith and upgradePriority, and
 * sorted sets rely on compareTo ordering by schedule time.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.concurrent.TaskFuture;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ScheduledRunnable extends OperationTask implements TaskFuture, Comparable<ScheduledRunnable> {
    /**
     * Runnables that have not started within this time after their creation are considered expired.
     */
    static final TimeConstant RUNNABLE_EXPIRATION = new TimeConstant("scheduler.runnableExpirationTime", 9, TimeUnit.MINUTES);

    /**
     * Priorities are short, but as int for avoiding nasty sign logic (0xffff0000 is negative int but 0x00007fff positive)
     */
    static final int PRIORITY_MASK = 0x0000ffff;
    /**
     * The upper half holds the state. States are numbered in lifecycle order, so a test such as
     * state >= STATE_RUNNING means running or finished.
     */
    static final int STATE_MASK = 0xffff0000;
    static final int STATE_BLOCKED = 0;
    static final int STATE_READY = 1;
    static final int STATE_RUNNING = 2;
    static final int STATE_FINISHED = 3;

    /**
     * Finished is always stored as this exact word with priority 0, by tryFinish, terminate and
     * fail alike, which is why isFinished compares the whole int.
     */
    static final int FINISHED_STATE =  packState(STATE_FINISHED, (short)0);
    /**
     * Indexed by the state value in toString, so the order must match the STATE_ constants 0 to 3.
     */
    static final String[] STATE_NAMES = { "BLOCKED", "READY", "RUNNING", "FINISHED" };
    private final OperationTask delegate;
    /**
     * Start time plus the converted delay; used only to order runnables in compareByTime.
     */
    private final long scheduleTimeMs;
    /**
     * Packaging of state and priority is done like:
     * <pre>
     *   - upper 16 bits: state
     *   - lower 16 bits: priority
     * </pre>
     */
    private final AtomicInteger stateAndPriority;
    /**
     * Picked once for the initial priority; a later priority upgrade keeps this timer.
     */
    private final LatencyTimer timer;
    private final SchedulerMetrics metrics;
    private final ScheduledRunnableListener listener;
    /**
     * Plain field, set by markEscalated and never cleared in this class.
     */
    private boolean escalated;

    /**
     * Example: READY with priority -5 packs to 0x0001FFFB; toUnsignedInt keeps a negative priority
     * from sign-extending into the state bits.
     */
    static int packState(int state, short priority) {
        return state << 16 | Short.toUnsignedInt(priority);
    }

    /**
     * Casting the low 16 bits back to short restores the sign: 0xFFFB becomes -5.
     */
    static short unpackPriority(int statePlusPriority) {
        return (short)(statePlusPriority & PRIORITY_MASK);
    }

    /**
     * Example: 0x0001FFFB masks to 0x00010000 and shifts to 1 (READY); states stay far below
     * 0x8000, so the arithmetic shift brings in no sign bits.
     */
    static int unpackState(int statePlusPriority) {
        // bitwise and unsets the last short
        return (statePlusPriority & STATE_MASK) >> 16;
    }


    ScheduledRunnable(ScheduledRunnableListener listener, OperationTask runnable, int priority, SchedulerMetrics metrics) {
        super(runnable.getResultHandler());
        // Priorities must lie strictly inside the short range so they survive the short cast in
        // packState; upgradePriority asserts the same bounds.
        assert priority > Short.MIN_VALUE && priority < Short.MAX_VALUE : "Priority out of range: " + priority;
        // Exclusive runnables must use sub shard 0; conflictsWith treats them as conflicting with
        // everything regardless of shard.
        assert !runnable.isExclusive() || runnable.getSubShard() == 0 : "Invalid sub shard for exclusive runnable: " + runnable.getSubShard();
        this.listener = listener;
        this.delegate = runnable;
        this.metrics = metrics;
        this.timer = metrics.getTimers().timerFor(priority);

        // Example: start time 1000 and delay 0.002 give 1000 + (long)(0.002 * 1e6) = 3000.
        this.scheduleTimeMs = runnable.getStartTime() + (long) (runnable.getDelay() * 1e6);
        this.stateAndPriority = new AtomicInteger(packState(STATE_BLOCKED, (short)priority));
        // Counts the runnable as scheduled and adds it to the current scheduled gauge, which holds
        // BLOCKED runnables, at its initial priority.
        metrics.onScheduled(priority);
    }

    @Override
    public void cancel() {
        // Only notifies the listener; the state word is not changed here.
        listener.onCancelled(this);
    }

    @Override
    public boolean isCancelled() {
        // Once running or finished, the runnable is never reported as cancelled; before that the
        // delegate decides.
        if (getState() >= STATE_RUNNING) {
            return false;
        }
        return delegate.isCancelled();
    }

    @Override
    public void execute() {
        // Stops the timer as execution begins, discarding its result.
        timer.stop();
        // The scope closes before the finally block runs, so endExecution and onFinished are
        // called outside the delegate's execution context.
        try (ContextScope scope = ExecutionContext.enterOperation(delegate)) {
            // The delegate is executing: work it hands on runs on this (its stage) thread.
            delegate.beginExecution();
            run();
        } finally {
            delegate.endExecution();
            // Runs even when the delegate throws, so the listener learns the runnable ended either
            // way.
            listener.onFinished(this);
        }
    }

    @Override
    public void run() {
        delegate.run();
    }

    @Override
    public String getKey() {
        return delegate.getKey();
    }

    @Override
    public long getSubShard() {
        return delegate.getSubShard();
    }

    @Override
    public boolean isExclusive() {
        return delegate.isExclusive();
    }

    @Override
    public boolean isBackground() {
        return delegate.isBackground();
    }

    @Override
    public long getTimeoutNanos() {
        return delegate.getTimeoutNanos();
    }

    @Override
    public double getDelay() {
        return delegate.getDelay();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public ResultHandler getResultHandler() {
        return delegate.getResultHandler();
    }

    @Override
    public void trace(String name, Object... params) {
        delegate.trace(name, params);
    }

    @Override
    public long getStartTime() {
        return delegate.getStartTime();
    }

    @Override
    public long getCreationTimestampMs() {
        return delegate.getCreationTimestampMs();
    }

    @Override
    public long getQueueingNanos() {
        return delegate.getQueueingNanos();
    }

    @Override
    public ExecutionContext getRoot() {
        return delegate.getRoot();
    }

    @Override
    public void dequeue(String queueName) {
        delegate.dequeue(queueName);
    }

    @Override
    public void finishExecution(String queueName) {
        delegate.finishExecution(queueName);
    }

    @Override
    public RequestTrace getMetrics() {
        return delegate.getMetrics();
    }

    @Override
    public int getEffectivePriority() {
        // Returns the scheduler's packed priority, which includes upgrades, not the delegate's own
        // priority.
        return getPriority();
    }

    @Override
    public void endExecution() {
        delegate.endExecution();
    }

    @Override
    public void enqueue(String queueName) {
        delegate.enqueue(queueName);
    }

    @Override
    public void resetPhase() {
        delegate.resetPhase();
    }

    @Override
    public void beginExecution() {
        delegate.beginExecution();
    }

    @Override
    public void setPriority(int newPriority) {
        // Only forwards to the delegate; the packed scheduling priority changes only through
        // upgradePriority.
        delegate.setPriority(newPriority);
    }

    @Override
    public void initMetrics(long queueTime) {
        delegate.initMetrics(queueTime);
    }

    boolean isEscalated() {
        return escalated;
    }

    void markEscalated() {
        this.escalated = true;
    }

    /**
     * Upgrade this runnable to a new (and better) priority.
     *
     * @return true if the runnable was ready and its priority has been raised, false if it was blocked,
     * is already running or done (cancelled or finished), or the new priority is not higher.
     */
    boolean upgradePriority(int newPriority) {
        assert newPriority > Short.MIN_VALUE && newPriority < Short.MAX_VALUE : "Priority out of range: " + newPriority;
        // Retries until the CAS succeeds or the state or priority rules the upgrade out.
        for(;;) {
            int current = stateAndPriority.get();
            int currentState = unpackState(current);
            // Running and finished runnables keep their priority.
            if (currentState > STATE_READY) {
                return false;
            }
            short currentPriority = unpackPriority(current);
            // Never lowers or re-applies a priority: an equal or higher current priority is left
            // alone.
            if (currentPriority >= newPriority) {
                return false;
            }
            // state remains the same
            int update = packState(currentState, (short)newPriority);
            // if this operations was manipulated by someone else (start, update priority, etc.), we redo
            if (stateAndPriority.compareAndSet(current, update)) {
                assert currentState < STATE_RUNNING;
                // Moves one runnable between per-priority gauges, from the old priority's index to
                // the new one's, keeping it in the blocked or ready gauge it was in.
                metrics.onPriorityUpgraded(currentPriority, newPriority, currentState == STATE_BLOCKED);
                // Example: READY at priority 3 upgraded to 5 returns true so the caller can file
                // it under priority 5; BLOCKED at 3 is upgraded too but returns false.
                return currentState == STATE_READY;
            }
        }
    }

    public int getPriority() {
        return unpackPriority(stateAndPriority.get());
    }

    boolean isBlocked() {
        return getState() == STATE_BLOCKED;
    }

    boolean isReady() {
        return getState() == STATE_READY;
    }

    boolean isRunning() {
        return getState() == STATE_RUNNING;
    }

    boolean isFinished() {
        return stateAndPriority.get() == FINISHED_STATE;
    }

    /**
     * Only a BLOCKED runnable becomes READY; the loop retries when a concurrent upgrade changed
     * the word, so the latest priority is kept.
     */
    boolean markReady() {
        for(;;) {
            int current = stateAndPriority.get();
            int currentState = unpackState(current);
            if (currentState != STATE_BLOCKED) {
                // someone else changed the state already
                return false;
            }
            short currentPriority = unpackPriority(current);
            if (stateAndPriority.compareAndSet(current, packState(STATE_READY, currentPriority))) {
                metrics.onMarkedReady(currentPriority);
                return true;
            }
        }
    }

    /**
     * Mark this runnable as running.
     *
     * @return true if this runnable has been started from the ready or blocked state, false if not.
     */
    boolean tryStart() {
        // READY is tried first, then BLOCKED; the state that matched decides which gauge onStarted
        // decrements.
        return tryStartFrom(STATE_READY) || tryStartFrom(STATE_BLOCKED);
    }

    boolean tryStartFrom(int expectedState) {
        assert expectedState == STATE_BLOCKED || expectedState == STATE_READY;

        for(;;) {
            int current = stateAndPriority.get();
            if (unpackState(current) != expectedState) {
                return false;
            }
            short currentPriority = unpackPriority(current);
            if (stateAndPriority.compareAndSet(current, packState(STATE_RUNNING, currentPriority))) {
                // Moves the runnable from the blocked or ready gauge to the running gauge at its
                // current priority.
                metrics.onStarted(currentPriority, expectedState == STATE_BLOCKED);
                return true;
            }
        }
    }

    /**
     * Cancels a runnable that has not started: BLOCKED or READY goes straight to FINISHED, while
     * running or finished returns false.
     */
    boolean tryFinish() {
        for(;;) {
            int current = stateAndPriority.get();
            int state = unpackState(current);
            if (state >= STATE_RUNNING) {
                return false;
            }
            // if the operation has been manipulated by someone else (start, update priority, etc.), we redo the CAS
            if (stateAndPriority.compareAndSet(current, FINISHED_STATE)) {
                assert state == STATE_BLOCKED || state == STATE_READY;
                // Counted as cancelled and taken off the blocked or ready gauge, using the
                // priority read just before the CAS.
                metrics.onCancelled(unpackPriority(current), state == STATE_BLOCKED);
                return true;
            }
        }
    }

    /**
     * Terminate this runnable as finished or expired.
     *
     * @return true if the runnable was finished, false if it was already finished before.
     */
    boolean terminate(boolean expired) {
        // getAndSet wins regardless of the current state; a second terminate sees FINISHED_STATE
        // and returns false without touching metrics.
        int previousState = stateAndPriority.getAndSet(FINISHED_STATE);
        if (previousState == FINISHED_STATE) {
            return false;
        }
        // Because priorities fill only the low 16 bits, any packed word with state 0 to 2 is
        // numerically below FINISHED_STATE.
        assert previousState < FINISHED_STATE : this + " could not be set " + (expired ? "expired" : "finished");
        if (expired) {
            assert unpackState(previousState) != STATE_RUNNING;
            // Expiry counts against the blocked or ready gauge, since the runnable never ran.
            metrics.onExpired(unpackPriority(previousState), unpackState(previousState) == STATE_BLOCKED);
        } else {
            assert unpackState(previousState) == STATE_RUNNING;
            // A normal finish leaves the running gauge and counts as finished.
            metrics.onFinished(unpackPriority(previousState));
        }
        return true;
    }

    void fail(RPC$RPCHeader$ErrorResponse error) {
        // Forces FINISHED whatever the state; the previous word drives the checks below.
        int previousState = stateAndPriority.getAndSet(FINISHED_STATE);
        if (unpackState(previousState) < STATE_RUNNING) {
            // not started yet, so the error is reported to the result handler here
            getResultHandler().fail(error);
        }
        // For any previous state below FINISHED the finish is counted through onFinished with the
        // priority it had; a runnable already finished is not counted again.
        if (unpackState(previousState) < STATE_FINISHED) {
            metrics.onFinished(unpackPriority(previousState));
        }
    }

    boolean isExpired() {
        if (getState() >= STATE_RUNNING) {
            return false;
        }
        // Age is measured from the delegate's creation time, not from scheduleTimeMs; with a 9
        // minute value, 540000 ms or more counts as expired.
        final long runningTime = TimeSync.getMillis() - delegate.getCreationTimestampMs();
        return runningTime >= RUNNABLE_EXPIRATION.getInMs();
    }

    boolean conflictsWith(ScheduledRunnable other) {
        if (other.isFinished()) {
            return false;
        }
        // A finished other never conflicts; otherwise an exclusive runnable on either side
        // conflicts, and two non-exclusive ones conflict only on the same sub shard, e.g. shards 2
        // and 2 conflict, 2 and 3 do not.
        return isExclusive() || other.isExclusive() || getSubShard() == other.getSubShard();
    }

    private int getState() {
        return unpackState(stateAndPriority.get());
    }

    @Override
    public boolean equals(Object that) {
        // Identity equality, in line with compareByTime returning 0 only for the same object.
        return this == that;
    }

    /**
     * Orders by scheduled time, not by priority; ties are broken by the hash code.
     *
     * @return int that follows the signs from comparators.
     */
    public int compareByTime(ScheduledRunnable that) {
        if (this == that) {
            return 0;
        }
        // Earlier schedule time sorts first; priority plays no part.
        int result = Long.compare(scheduleTimeMs, that.scheduleTimeMs);
        if (result == 0) {
            result = Integer.compare(this.hashCode(), that.hashCode()); //should never be equals
        }
        // Distinct runnables must not compare as 0, since a sorted set would treat them as
        // duplicates.
        assert result != 0 : "HashCode failed us! PANIC!";
        return result;
    }

    @Override
    public String toString() {
        int current = stateAndPriority.get();
        // A finished runnable prints p 0, because FINISHED_STATE carries priority 0.
        return delegate.toString() + " [p " + unpackPriority(current) + ", " + STATE_NAMES[unpackState(current)] + "]";
    }

    @Override
    public int compareTo(ScheduledRunnable that) {
        // Natural ordering is exactly compareByTime, so sorted sets order runnables by schedule
        // time.
        return this.compareByTime(that);
    }

}
