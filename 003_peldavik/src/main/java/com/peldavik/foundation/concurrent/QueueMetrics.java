/*
 * Binds a set of per-executor metrics, each tagged "executor=" plus the name, and exposes hooks
 * that queues call as elements enter, leave or are refused. The capacity gauge is set once in the
 * constructor; the length gauge rises on each onEnqueue and falls on onDequeue or by a batch
 * count, so callers must report every removal to keep it in step. unregister removes all six
 * bindings for the executor name.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.HistogramRecorder;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metrics.Metric2;
import com.peldavik.monitoring.metrics.MetricDefinition;

import java.util.Map;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

public class QueueMetrics {
    /**
     * Definitions are static and shared by all instances; each instance binds its own tagged
     * series from them.
     */
    private static final MetricDefinition CAPACITY_METRIC = new Metric2(
            "/queues/capacity", NO_UNIT, "Queue capacity");
    private final Counter2 capacityGauge;
    private static final MetricDefinition lengthMetric = new Metric2(
            "/queues/current_length", NO_UNIT, "Queue length");
    private final Counter2 lengthGauge;
    private static final MetricDefinition queuesMetric = new Metric2(
            "/queues/number_of_queues", NO_UNIT,
            "Number of queues (one per priority or flow)");
    private final Counter2 queuesGauge;
    private static final MetricDefinition enqueueCountMetric = new Metric(
            "/queues/enqueue_count", NO_UNIT, "Queue total enqueues");
    private final Counter2 enqueueCounter;
    private static final MetricDefinition queueFullMetric = new Metric(
            "/queues/queue_full", NO_UNIT, "Queue full events");
    private final Counter2 queueFullCounter;
    /**
     * Bucket bounds for the queue length seen just before an insert, so short backlogs are counted
     * one by one and longer ones in wider steps.
     */
    private static final LatencyMetric backlogHistogram = new LatencyMetric(
            "/queues/backlog_at_enqueue",
            "Queue length when request was enqueued",
            new long[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 50, 100},
            NO_UNIT);
    private final HistogramRecorder backlogRecorder;

    private final String executorName;

    public QueueMetrics(String executorName, final int capacity) {
        this.executorName = executorName;

        this.capacityGauge = CAPACITY_METRIC.bind("executor="+executorName);
        this.capacityGauge.add(capacity);
        this.lengthGauge = lengthMetric.bind("executor="+executorName);
        this.enqueueCounter = enqueueCountMetric.bind("executor="+executorName);
        this.queueFullCounter = queueFullMetric.bind("executor="+executorName);
        this.queuesGauge = queuesMetric.bind("executor="+executorName);
        this.backlogRecorder = backlogHistogram.bind("executor="+executorName);
    }

    /**
     * previousLength is the length before the insert and feeds only the backlog histogram; the
     * length gauge is incremented by one regardless.
     */
    public void onEnqueue(int previousLength) {
        enqueueCounter.increment();
        lengthGauge.increment();
        backlogRecorder.record(previousLength);
        // Also adds an entry to the current execution context's trace.
        ExecutionContext.traceCurrent("Queue:enqueue (%s)[length=%d]", executorName, previousLength);
    }

    public void onDequeue() {
        lengthGauge.decrement();
        ExecutionContext.traceCurrent("Queue:dequeue (%s)", executorName);
    }

    /**
     * Callers pass how many queues they create, e.g. MultiClassQueue passes levelCount, which is
     * nine for PriorityRange.
     */
    public void onQueuesOpened(int count) {
        queuesGauge.add(count);
    }

    public void onQueuesClosed(int count) {
        queuesGauge.subtract(count);
    }

    /**
     * For removing several elements at once: subtracts the whole count from the length gauge with
     * a single trace entry.
     */
    public void onDequeueBatch(int length) {
        lengthGauge.subtract(length);
        ExecutionContext.traceCurrent("Queue:dequeueBatch (%s)[count=%d]", executorName, length);
    }

    public void onQueueFull() {
        queueFullCounter.increment();
    }

    /** @param attributes attributes (like executor name) which the caller wants
     *                    to add to this record.
     */
    public TaggedRecord snapshot(Map attributes) {
        TaggedRecord stats = new TaggedRecord();
        stats.createdAt = capacityGauge.value();
        stats.updatedAt = lengthGauge.value();
        stats.attributes = attributes;
        return stats;
    }

    /**
     * Uses the same tag strings as the constructor so exactly the bindings made there are removed.
     */
    public void unregister() {
        CAPACITY_METRIC.unregister("executor="+executorName);
        lengthMetric.unregister("executor="+executorName);
        enqueueCountMetric.unregister("executor="+executorName);
        queueFullMetric.unregister("executor="+executorName);
        queuesMetric.unregister("executor="+executorName);
        backlogHistogram.unregister("executor="+executorName);
    }

}
