/*
 * Keeps, per priority level, counters of scheduled, upgraded, finished, expired and cancelled
 * runnables, plus gauges of how many are currently blocked, ready and running, each tagged with
 * the scheduler name and priority. The constructor fills one slot per level of the PriorityRange,
 * and every event finds its slot through PriorityRange.toIndex. ScheduledRunnable calls the on*
 * methods from its state transitions, so a runnable's gauge increments and decrements follow its
 * path through the states. SchedulerStatsReporter reads the same metric names back for display.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.IMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.proto.Metrics$MetricDescription;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

public class SchedulerMetrics {
    /**
     * Shared by every scheduler; TimerProvider returns it by default.
     */
    static final LatencyTimer NO_OP_TIMER = new NoOpTimer();
    /**
     * Names are package-visible so SchedulerStatsReporter can read the same series back.
     */
    static final String FINISHED_COUNT_METRIC = "/scheduler/finished_count";
    static final String EXPIRED_COUNT_METRIC = "/scheduler/expired_count";
    static final String CANCELLED_COUNT_METRIC = "/scheduler/cancelled_count";
    static final String CURRENT_SCHEDULED_METRIC = "/scheduler/current_scheduled";
    static final String CURRENT_READY_METRIC = "/scheduler/current_ready";
    static final String CURRENT_RUNNING_METRIC = "/scheduler/current_running";

    /**
     * Metric objects are static and shared by all instances; each instance keeps its own counters,
     * told apart by the scheduler and priority tags.
     */
    private static final IMetric SCHEDULED_COUNT = new Metric(
        "/scheduler/scheduled_count",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of runnables scheduled"
    );
    private final Counter2[] scheduledCounters;
    private static final IMetric UPGRADED_FROM_COUNT = new Metric(
        "/scheduler/upgraded_from_count",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of ready runnables upgraded from old priority"
    );
    private final Counter2[] upgradedFromCounters;
    private static final IMetric UPGRADED_TO_COUNT = new Metric(
        "/scheduler/upgraded_to_count",
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of ready runnables upgraded to new priority"
    );
    private final Counter2[] upgradedToCounters;
    private static final IMetric FINISHED_COUNT = new Metric(
        FINISHED_COUNT_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of runnables finished"
    );
    private final Counter2[] finishedCounters;
    private static final IMetric EXPIRED_COUNT = new Metric(
        EXPIRED_COUNT_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of runnables expired"
    );
    private final Counter2[] expiredCounters;
    private static final IMetric CANCELLED_COUNT = new Metric(
        CANCELLED_COUNT_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Total number of runnables cancelled"
    );
    private final Counter2[] cancelledCounters;
    private static final Metric2 CURRENT_SCHEDULED = new Metric2(
        CURRENT_SCHEDULED_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Current number of runnables scheduled"
    );
    /**
     * Despite its name this gauge tracks BLOCKED runnables: onMarkedReady moves them from here to
     * the ready gauge.
     */
    private final Counter2[] currentScheduledGauges;
    private static final Metric2 CURRENT_READY = new Metric2(
        CURRENT_READY_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Current number of runnables in ready queues"
    );
    private final Counter2[] currentReadyGauges;
    private static final Metric2 CURRENT_RUNNING = new Metric2(
        CURRENT_RUNNING_METRIC,
        Metrics$MetricDescription$Unit.NO_UNIT,
        "Number of runnables currently being executed"
    );
    private final Counter2[] currentRunningGauges;
    private final PriorityRange priorities;
    private final TimerProvider timers;

    /**
     * Index i of every array holds the series tagged with priority toPriority(i), the same mapping
     * priorityIndex reverses.
     */
    public SchedulerMetrics(String schedulerName, PriorityRange priorities, TimerProvider timers) {
        this.priorities = priorities;
        this.timers = timers;
        int prios = priorities.levelCount();
        scheduledCounters = new Counter2[prios];
        currentScheduledGauges = new Counter2[prios];
        currentReadyGauges = new Counter2[prios];
        upgradedFromCounters = new Counter2[prios];
        upgradedToCounters = new Counter2[prios];
        currentRunningGauges = new Counter2[prios];
        finishedCounters = new Counter2[prios];
        expiredCounters = new Counter2[prios];
        cancelledCounters = new Counter2[prios];
        for (int i = 0; i < prios; i++) {
            int prio = priorities.toPriority(i);
            // Example: scheduler name io and priority 2 give the tags scheduler=io,priority=2.
            String tags = "scheduler=" + schedulerName + ",priority=" + prio;
            scheduledCounters[i] = SCHEDULED_COUNT.forTags(tags);
            currentScheduledGauges[i] = CURRENT_SCHEDULED.gaugeForTags(tags);
            currentReadyGauges[i] = CURRENT_READY.gaugeForTags(tags);
            upgradedFromCounters[i] = UPGRADED_FROM_COUNT.forTags(tags);
            upgradedToCounters[i] = UPGRADED_TO_COUNT.forTags(tags);
            currentRunningGauges[i] = CURRENT_RUNNING.gaugeForTags(tags);
            finishedCounters[i] = FINISHED_COUNT.forTags(tags);
            expiredCounters[i] = EXPIRED_COUNT.forTags(tags);
            cancelledCounters[i] = CANCELLED_COUNT.forTags(tags);
        }
    }

    /**
     * Removes this instance's tagged series from the shared static metrics; the arrays themselves
     * are not cleared.
     */
    public void resetMetrics() {
        for (int i = 0; i < scheduledCounters.length; i++) {
            SCHEDULED_COUNT.remove(scheduledCounters[i].getTags());
            CURRENT_SCHEDULED.removeGauge(currentScheduledGauges[i].getTags());
            CURRENT_READY.removeGauge(currentReadyGauges[i].getTags());
            UPGRADED_FROM_COUNT.remove(upgradedFromCounters[i].getTags());
            UPGRADED_TO_COUNT.remove(upgradedToCounters[i].getTags());
            CURRENT_RUNNING.removeGauge(currentRunningGauges[i].getTags());
            FINISHED_COUNT.remove(finishedCounters[i].getTags());
            EXPIRED_COUNT.remove(expiredCounters[i].getTags());
            CANCELLED_COUNT.remove(cancelledCounters[i].getTags());
        }
    }

    TimerProvider getTimers() {
        return timers;
    }

    /**
     * A new runnable starts BLOCKED, so it is counted and added to the current scheduled gauge.
     */
    void onScheduled(int priority) {
        int index = priorityIndex(priority);
        scheduledCounters[priorityIndex(priority)].increment();
        currentScheduledGauges[index].increment();
    }

    /**
     * BLOCKED to READY: one runnable moves from the scheduled gauge to the ready gauge at the same
     * priority.
     */
    void onMarkedReady(int priority) {
        int index = priorityIndex(priority);
        currentScheduledGauges[index].decrement();
        currentReadyGauges[index].increment();
    }

    /**
     * The wasBlocked flag tells which gauge the runnable leaves, because tryStart can start it
     * from either state.
     */
    void onStarted(int priority, boolean wasBlocked) {
        int index = priorityIndex(priority);
        if (wasBlocked) {
            currentScheduledGauges[index].decrement();
        } else {
            currentReadyGauges[index].decrement();
        }
        currentRunningGauges[index].increment();
    }

    /**
     * Expired runnables never ran, so only the blocked or ready gauge is decremented.
     */
    void onExpired(int priority, boolean wasBlocked) {
        int index = priorityIndex(priority);
        if (wasBlocked) {
            currentScheduledGauges[index].decrement();
        } else {
            currentReadyGauges[index].decrement();
        }
        expiredCounters[index].increment();
    }

    /**
     * Cancelled runnables never ran, so only the blocked or ready gauge is decremented before
     * counting the cancel.
     */
    void onCancelled(int priority, boolean wasBlocked) {
        int index = priorityIndex(priority);
        if (wasBlocked) {
            currentScheduledGauges[index].decrement();
        } else {
            currentReadyGauges[index].decrement();
        }
        cancelledCounters[index].increment();
    }

    /**
     * Leaves the running gauge and counts one finish at that priority.
     */
    void onFinished(int priority) {
        int index = priorityIndex(priority);
        currentRunningGauges[index].decrement();
        finishedCounters[index].increment();
    }

    /**
     * Example: a ready runnable upgraded from 3 to 5 decrements the ready gauge at index(3),
     * increments it at index(5), and counts one upgraded-from at 3 and one upgraded-to at 5; the
     * summed gauges stay unchanged.
     */
    void onPriorityUpgraded(int oldPriority, int newPriority, boolean wasBlocked) {
        int oldIndex = priorityIndex(oldPriority);
        int newIndex = priorityIndex(newPriority);

        if (wasBlocked) {
            currentScheduledGauges[oldIndex].decrement();
        } else {
            currentReadyGauges[oldIndex].decrement();
        }
        upgradedFromCounters[oldIndex].increment();

        if (wasBlocked) {
            currentScheduledGauges[newIndex].increment();
        } else {
            currentReadyGauges[newIndex].increment();
        }
        upgradedToCounters[newIndex].increment();
    }

    /**
     * Every slot is addressed through PriorityRange.toIndex, the mapping the constructor used to
     * fill the arrays.
     */
    private int priorityIndex(int priority) {
        return priorities.toIndex(priority);
    }
}
