/*
 * Keeps timers in two levels. A short wheel has shortSlots slots of shortTickMillis each, and an
 * overflow wheel has one slot per full turn of the short wheel. schedule puts a timer into the
 * short wheel if it fits, and otherwise into the overflow wheel with an offset. The caller drives
 * advance with the current time: it moves the short wheel one tick at a time, collects the timers
 * in each slot it passes, and moves the current overflow slot into the short wheel each time the
 * short wheel wraps. It fires the collected timers after leaving the lock and returns how long to
 * wait before the next call.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.ArrayList;
import java.util.List;

public class TimerWheel {
    private static final Counter2 clockBackwardsCounter = new Counter2(
        "/timer/clock_not_monotonic", Metrics$MetricDescription$Unit.NO_UNIT, "Number of times " +
        "clock went backwards");
    private static final LatencyMetric latenessMetric = new LatencyMetric(
        "/timer_wheel/timer_lateness", "Lateness of executed timers",
        LatencyMetric.DEFAULT_BUCKETS);

    final Wheel shortWheel;
    final Wheel overflowWheel;

    private long lastExecTime;

    public TimerWheel(int shortTickMillis, int shortSlots, int overflowSlots) {
        shortWheel = new Wheel(shortTickMillis, shortSlots);
        // One overflow tick covers one full short-wheel turn; with a 10 ms tick and 100 slots,
        // each overflow slot spans 1000 ms.
        overflowWheel = new Wheel(shortTickMillis * shortSlots, overflowSlots);
        // -1 means the wheel has never been advanced; the first advance takes its time as the
        // starting point.
        lastExecTime = -1;
    }

    public synchronized void schedule(int timerIntervalMillis, Timer timer) {
        if (shortWheel.insert(timerIntervalMillis, timer)) return;
        // This is how many milliseconds remain until the short wheel wraps. With a 10 ms tick, 100
        // slots and pointer 30, it is 700, so a 2000 ms timer goes to the overflow wheel as 2000 -
        // 700 + 1 = 1301.
        int absOverflowPos = (shortWheel.slotCount() - shortWheel.pointer) * shortWheel.tickMillis;
        // This holds because the short wheel rejects only intervals above its full span, which is
        // never less than the distance to its wrap.
        assert timerIntervalMillis >= absOverflowPos;
        if (!overflowWheel.insert(timerIntervalMillis - absOverflowPos + 1, timer)) {
            throw new IllegalArgumentException("Timer outside of acceptable " +
                "timeout range");
        }
    }

    /** Advances the wheel.
     *  @return number of milliseconds until we need to advance the wheel again
     */
    public long advance(long currentTimeMillis) {
        ArrayList<Timer> toExecuteTimers = new ArrayList<>();
        synchronized (this) {
            if (lastExecTime == -1) {
                lastExecTime = currentTimeMillis;
            }
            // When time goes backwards, nothing fires and lastExecTime is kept, so the wheel
            // resumes once the clock passes the last execution time again.
            if (currentTimeMillis < lastExecTime) {
                clockBackwardsCounter.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Not executing " +
                    "timers, we're travelling back in time (last execution was at %d, " +
                    "current time is %d)", lastExecTime, currentTimeMillis);
                return shortWheel.tickMillis;
            }
            // If less than a tick has passed, only the rest of the tick is returned: with a 10 ms
            // tick and 4 ms elapsed, the result is 6.
            if (currentTimeMillis - lastExecTime < shortWheel.tickMillis) {
                return shortWheel.tickMillis - (currentTimeMillis - lastExecTime);
            }
            // Integer division drops the partial tick, and lastExecTime moves only by whole ticks,
            // so the rest carries over: with 25 ms elapsed and a 10 ms tick, it moves 2 ticks and
            // keeps 5 ms.
            int ticksToAdvance = (int) (currentTimeMillis - lastExecTime) / shortWheel.tickMillis;
            // we advance in multiples of the tick period
            for (int i = 0; i < ticksToAdvance; i++) {
                // The slot is copied into the list before the advance call clears it; keeping the
                // slot list itself would leave it empty.
                toExecuteTimers.addAll(shortWheel.currentSlot());
                shortWheel.advance();

                if (shortWheel.isAtStart()) {
                    // reinsert any timers from overflow into the short wheel.
                    // then advance it.
                    List<Timer> slot = overflowWheel.currentSlot();
                    for (Timer t : slot) {
                        // If this throws, the whole advance stops inside the lock, lastExecTime
                        // stays unchanged, and none of the timers collected so far fire.
                        if (!shortWheel.insert(t.getRemaining(), t)) {
                            throw new IllegalStateException("Timer from " +
                                "overflow cannot be inserted into wheel: " +
                                t.getRemaining());
                        }
                    }
                    // Clears the overflow slot that was just moved into the short wheel.
                    overflowWheel.advance();
                }
            }
            if (toExecuteTimers.size() > 0) {
                // Records (ticksToAdvance - 1) ticks of lateness with the millisecond value
                // divided by 1000, so 251 ticks of 10 ms record 2500 / 1000 = 2.
                latenessMetric.record((ticksToAdvance - 1) * shortWheel.tickMillis / 1000L);
            }
            // Moves forward by whole ticks only, never all the way to currentTimeMillis, so the
            // partial tick is not lost.
            lastExecTime += ticksToAdvance * shortWheel.tickMillis;
        }

        // timers are executed outside of the synchronized block
        for (Timer t : toExecuteTimers) {
            // Each timer receives the time the wheel was advanced to, not its own due time, and
            // Throwable is caught so that Errors are reported too.
            try {
                // a failing timer must not keep the remaining timers from firing
                t.onFire(currentTimeMillis);
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            }
        }
        // After a real advance, a full tick is returned even when part of a tick was carried over.
        return shortWheel.tickMillis;
    }

    @Override
    public synchronized String toString() {
        return "TimerWheel { lastExec=" + lastExecTime +
            " wheel=" + shortWheel + " overflowWheel=" + overflowWheel + "}";
    }
}
