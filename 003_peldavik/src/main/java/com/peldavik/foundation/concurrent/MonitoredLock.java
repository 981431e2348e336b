/*
 * Wraps a StampedLock and turns its raw stamps into shared and exclusive access with accounting.
 * Shared access is taken with lockShared or tryLockShared and given back with unlockShared.
 * Exclusive access comes either as an ExclusiveAccessToken whose close calls unlockExclusive, or
 * as a raw stamp from tryLockExclusive. Timeouts, interruptions and unlocks with a wrong stamp
 * become ErrorResponseException with an RPC error type. Per-name in-flight gauges are kept only
 * when the metrics flag is on at construction; the timeout counters are always updated.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;

import lombok.SneakyThrows;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

public class MonitoredLock {
    /**
     * Read once per instance in the constructor, so changing the flag later does not affect locks
     * that already exist.
     */
    private static final BooleanConstant enableMetricsFlag =
        new BooleanConstant("threading.monitoredLock.enableMetrics", false);

    /**
     * These gauges are shared by every MonitoredLock, and each instance gets its own series
     * through forLabel(name).
     */
    private static final Metric2 sharedInFlightGauge = new Metric2(
        "/threading/shared_accesses_in_flight",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Number of shared accesses that have been acquired and not yet released");

    private static final Metric2 exclusiveInFlightGauge = new Metric2(
        "/threading/exclusive_accesses_in_flight",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Number of exclusive accesses that have been acquired and not yet released");
    /**
     * Keyed by lock name through add(name, ...), and updated even when the in-flight metrics are
     * disabled.
     */
    private static final Counter2 timedOutSharedCounter =
        new Counter2(
            "/db/barrier/timed_out_shared_access", Metrics$MetricDescription$Unit.NO_UNIT,
            "Count of timeouts while trying to get shared access");
    private static final Counter2 timedOutExclusiveCounter =
        new Counter2(
            "/db/barrier/timed_out_exclusive_access", Metrics$MetricDescription$Unit.NO_UNIT,
            "Count of timeouts while trying to get exclusive access");

    /**
     * StampedLock's try methods return 0 when they fail, so a successful acquisition never yields
     * this value.
     */
    public static final long INVALID_STAMP = 0L;

    private final String name;
    private final StampedLock lock;
    private final Counter2 sharedMetric;
    private final Counter2 exclusiveMetric;

    /**
     * @param name used as label for the metrics and in error messages.
     */
    public MonitoredLock(String name) {
        this(name, new StampedLock());
    }

    MonitoredLock(String name, StampedLock lock) {
        this.name = name;
        this.lock = lock;
        // When disabled, both fields stay null and every increment, decrement and clear below
        // checks for null first.
        if (enableMetricsFlag.get()) {
            sharedMetric = sharedInFlightGauge.forLabel(name);
            exclusiveMetric = exclusiveInFlightGauge.forLabel(name);
        } else {
            sharedMetric = null;
            exclusiveMetric = null;
        }
    }

    public boolean isLocked() {
        return lock.isReadLocked() || lock.isWriteLocked();
    }

    /**
     * validate alone stays true for an old stamp when no writer has come since, so isWriteLocked
     * is also required.
     */
    public boolean isExclusiveStampValid(long stamp) {
        return lock.validate(stamp) && lock.isWriteLocked();
    }

    public long lockShared() {
        final long sharedStamp = lock.readLock();
        if (sharedMetric != null) {
            sharedMetric.increment();
        }
        return sharedStamp;
    }

    /**
     * Lombok's SneakyThrows lets the checked ErrorResponseException leave this method without a
     * throws clause.
     */
    @SneakyThrows
    public long tryLockShared(long waitMillis) {
        try {
            final long sharedStamp = lock.tryReadLock(waitMillis, TimeUnit.MILLISECONDS);
            // A zero stamp means the wait ran out; the timeout is counted before the exception is
            // thrown.
            if (sharedStamp == 0L) {
                timedOutSharedCounter.add(name, 1D);
                throw new ErrorResponseException(RPC$ErrorType.TIMEOUT, "Could not acquire shared " +
                    "access for " + name + " within " + waitMillis + "ms.");
            } else {
                if (sharedMetric != null) {
                    sharedMetric.increment();
                }
                return sharedStamp;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryReadLock cleared, so callers further up still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "Could not acquire shared " +
                "access for " + name + " within " + waitMillis + "ms due to an unexpected interruption.");
        }
    }

    /**
     * Private, so exclusive access is gained only through acquireExclusive's token or through
     * tryLockExclusive.
     */
    private long lockExclusive() {
        final long exclusiveStamp = lock.writeLock();
        if (exclusiveMetric != null) {
            exclusiveMetric.increment();
        }
        return exclusiveStamp;
    }

    /**
     * The caller owns the returned token and must close it exactly once to release the write lock.
     */
    public ExclusiveAccessToken acquireExclusive() {
        return new ExclusiveAccessToken(this, lockExclusive());
    }

    public long tryLockExclusive(long waitMillis) throws ErrorResponseException {
        try {
            long lockStamp = lock.tryWriteLock(waitMillis, TimeUnit.MILLISECONDS);
            if (lockStamp == 0L) {
                timedOutExclusiveCounter.add(name, 1D);
                throw new ErrorResponseException(RPC$ErrorType.TIMEOUT, "Could not acquire exclusive " +
                    "access for " + name + " within " + waitMillis + "ms.");
            } else {
                if (exclusiveMetric != null) {
                    exclusiveMetric.increment();
                }
                return lockStamp;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC$ErrorType.IO_ERROR, "Could not acquire exclusive " +
                "access for " + name + " within " + waitMillis + "ms due to an unexpected interruption.");
        }
    }

    // non-locking
    public void unlockShared(long stamp) throws ErrorResponseException {
        try {
            // StampedLock throws IllegalMonitorStateException for a stamp that does not match a
            // held read lock; the gauge is decremented only after a successful unlock.
            lock.unlockRead(stamp);
        } catch (IllegalMonitorStateException e) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                "Shared access stamp has not been acquired before: " + stamp + ": " + this);
        }
        if (sharedMetric != null) {
            sharedMetric.decrement();
        }
    }

    // non-locking
    public void unlockExclusive(long stamp) throws ErrorResponseException {
        try {
            lock.unlockWrite(stamp);
        } catch (IllegalMonitorStateException e) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                "Exclusive access stamp has not been acquired before: " + stamp + ": " + this);
        }
        if (exclusiveMetric != null) {
            exclusiveMetric.decrement();
        }
    }

    // non-locking
    public boolean isSharedStampValid(long stamp) {
        // A read stamp still validates after unlockRead if no writer came since, so isLocked is
        // needed to reject it when no access at all is held.
        return isLocked() && lock.validate(stamp);
    }

    @Override
    public String toString() {
        // Shows the lock's actual read count next to the gauge values, so the two can be compared
        // when they drift apart.
        return "shared accesses: " + lock.isReadLocked() + " (actual: " + lock.getReadLockCount() +
            ", metric: " + (sharedMetric != null ? sharedMetric.getValue() : "disabled") +
            "), exclusive accesses: " + lock.isWriteLocked() +
            " (metric: " + (exclusiveMetric != null ? exclusiveMetric.getValue() : "disabled") +
            ")";
    }

    // Resets the metrics kept for this lock
    public void resetMetrics() {
        if (sharedMetric != null) {
            sharedMetric.clear();
        }
        if (exclusiveMetric != null) {
            exclusiveMetric.clear();
        }
        // Clears only the timeout series stored under this lock's name; other locks' counters are
        // left alone.
        timedOutExclusiveCounter.reset(name);
        timedOutSharedCounter.reset(name);
    }

}
