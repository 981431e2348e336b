/*
 * Reads the scheduler metrics back through six MetricStatistic handles, keyed by the metric names
 * SchedulerMetrics publishes, for every scheduler name registered here. refresh samples all six;
 * getSummaryHtml then adds the values of every registered scheduler and priority into one block of
 * totals, while toString renders one table per scheduler with a row per priority level. The name
 * set is guarded by this object's monitor, so schedulers can be added or removed while pages are
 * built; refresh takes no lock because it never touches the names.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.foundation.concurrent.PriorityRange;
import com.peldavik.instrumentation.status.DeviceSource;
import com.peldavik.instrumentation.metrics.MetricStatistic;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Gathers the scheduler metrics of all registered schedulers and renders them as HTML.
 */
public class SchedulerStatsReporter implements DeviceSource {
    private final MetricStatistic finishedStat;
    private final MetricStatistic expiredStat;
    private final MetricStatistic cancelledStat;
    private final MetricStatistic currentScheduledStat;
    private final MetricStatistic currentReadyStat;
    private final MetricStatistic currentRunningStat;
    private final PriorityRange priorities;
    /**
     * A TreeSet, so names stay sorted and unique: tables come out in alphabetical order and a name
     * added twice is listed once.
     */
    private final Collection<String> schedulerNames;

    public SchedulerStatsReporter(PriorityRange priorities) {
        this.priorities = priorities;
        this.schedulerNames = new TreeSet<>();
        this.finishedStat = new MetricStatistic(SchedulerMetrics.FINISHED_COUNT_METRIC);
        this.cancelledStat = new MetricStatistic(SchedulerMetrics.CANCELLED_COUNT_METRIC);
        this.expiredStat = new MetricStatistic(SchedulerMetrics.EXPIRED_COUNT_METRIC);
        this.currentScheduledStat = new MetricStatistic(SchedulerMetrics.CURRENT_SCHEDULED_METRIC);
        this.currentReadyStat = new MetricStatistic(SchedulerMetrics.CURRENT_READY_METRIC);
        this.currentRunningStat = new MetricStatistic(SchedulerMetrics.CURRENT_RUNNING_METRIC);
    }

    public synchronized void addScheduler(String schedulerName) {
        schedulerNames.add(schedulerName);
    }

    public synchronized void removeScheduler(String schedulerName) {
        schedulerNames.remove(schedulerName);
    }

    /**
     * Samples each of the six statistics in turn; it holds no lock since it reads no scheduler
     * names.
     */
    @Override
    public void refresh() {
        finishedStat.sample();
        cancelledStat.sample();
        expiredStat.sample();
        currentScheduledStat.sample();
        currentReadyStat.sample();
        currentRunningStat.sample();
    }

    public synchronized String getSummaryHtml() {
        final StringBuilder buf = new StringBuilder();

        buf.append("<h4>IO Scheduler</h4>");

        // Totals across all schedulers and priority levels; each inner pass adds one scheduler's
        // values for one level.
        double currentScheduled = 0;
        double currentReady = 0;
        double currentRunning = 0;
        double finishedPerSec = 0;
        double finishedTotal = 0;
        double expiredPerSec = 0;
        double expiredTotal = 0;
        double cancelledPerSec = 0;
        double cancelledTotal = 0;
        for (String schedulerName : schedulerNames) {
            for (int i = 0; i < priorities.levelCount(); i++) {
                int priority = priorities.toPriority(i);
                // Tags pair the scheduler name with the priority, the same form appendPriorityRow
                // uses.
                String[] tags = { schedulerName, "priority=" + priority };
                currentScheduled += currentScheduledStat.getValue(tags);
                currentReady += currentReadyStat.getValue(tags);
                currentRunning += currentRunningStat.getValue(tags);
                finishedPerSec += finishedStat.getRatePerSecond(tags);
                finishedTotal += finishedStat.getValue(tags);
                cancelledPerSec += cancelledStat.getRatePerSecond(tags);
                cancelledTotal += cancelledStat.getValue(tags);
                expiredPerSec += expiredStat.getRatePerSecond(tags);
                expiredTotal += expiredStat.getValue(tags);
            }
        }

        // The current scheduled gauge counts runnables still BLOCKED, hence the label; %.0f rounds
        // each total to a whole number, e.g. 2.6 prints as 3.
        buf.append(String.format("Pending:  %.0f BLOCKED | %.0f READY | %.0f RUNNING operations<br>\n", currentScheduled, currentReady, currentRunning));
        buf.append(String.format("Finished:  %.0f operations per second (%.0f total)<br>\n", finishedPerSec, finishedTotal));
        buf.append(String.format("Cancelled:  %.0f operations per second (%.0f total)<br>\n", cancelledPerSec, cancelledTotal));
        buf.append(String.format("Expired:  %.0f operations per second (%.0f total)<br>\n", expiredPerSec, expiredTotal));

        return buf.toString();
    }

    @Override
    public synchronized String toString() {
        final StringBuilder buf = new StringBuilder();
        for (String schedulerName : schedulerNames) {
            // Runs under this object's lock, so the name set cannot change while the tables are
            // built.
            appendSchedulerTable(buf, schedulerName);
        }
        return buf.toString();
    }

    private void appendSchedulerTable(StringBuilder buf, String schedulerName) {
        buf.append(String.format("<h2>Scheduler \"%s\"</h2>\n", schedulerName));
        buf.append("<table class=\"mainTable\">\n");
        buf.append("<tr><th>Priority (high to low)</th><th>Pending Operations</th>");
        buf.append("<th>Finished Operations</th><th>Cancelled Operations</th>");
        buf.append("<th>Expired Operations</th></tr>\n");
        // Walks level indices from the last down to 0, which the header presents as high to low
        // priority.
        for (int i = priorities.levelCount() - 1; i >= 0; i--) {
            buf.append("<tr class=\"mainTable\">");
            int priority = priorities.toPriority(i);
            appendPriorityRow(buf, schedulerName, priority);
            buf.append("</tr>\n");
        }
        buf.append("</table>\n");
        buf.append("<hr>\n");
    }

    /**
     * One row: the priority, then blocked, ready and running counts, then rate and total for
     * finished, cancelled and expired, each read with the same tags.
     */
    private void appendPriorityRow(StringBuilder buf, String schedulerName, int priority) {
        final String[] tags = { schedulerName, "priority=" + priority };
        buf.append(String.format("<td>%s</td>", priority));
        buf.append(String.format(
            "<td>%.0f BLOCKED | %.0f READY | %.0f RUNNING</td>",
            currentScheduledStat.getValue(tags),
            currentReadyStat.getValue(tags),
            currentRunningStat.getValue(tags)
        ));
        buf.append(String.format(
            "<td>%.0f per second (%.0f total)</td>",
            finishedStat.getRatePerSecond(tags),
            finishedStat.getValue(tags)
        ));
        buf.append(String.format(
            "<td>%.0f per second (%.0f total)</td>",
            cancelledStat.getRatePerSecond(tags),
            cancelledStat.getValue(tags)
        ));
        buf.append(String.format(
            "<td>%.0f per second (%.0f total)</td>",
            expiredStat.getRatePerSecond(tags),
            expiredStat.getValue(tags)
        ));
    }
}
