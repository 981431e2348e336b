package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Weighted fair queue. Each flow has its own FIFO queue and every element is
 * tagged with a virtual finish time derived from its cost and the flow's
 * weight. Elements are dequeued in order of their finish time.
 */
public class WeightedFairQueue implements BlockingSource {
    /** Maximum number of elements per flow. */
    private final int capacityPerFlow;

    /** Metrics */
    private final QueueMetrics metrics;

    /** Guards all state of this queue. */
    private final ReentrantLock lock = new ReentrantLock();

    /** Condition to wait on dequeue if queue is empty */
    private final Condition notEmpty = lock.newCondition();

    /**
     * Per-flow queues. The flow id must implement {@code equals} and
     * {@code hashCode} so that requests of the same flow are grouped together.
     */
    private final Map<Weighted, FlowQueue> flows;
    /**
     * Number of elements across all queues.
     */
    private volatile int size;

    /** Are we trying to drain to allow for shutdown? */
    private volatile boolean draining;

    /** Sum of costs of all elements dequeued up to now */
    private double servedCost;

    /** Server's virtual time which is denoted in ticks */
    private long virtualTime;

    /** Last time virtual time has updated, denoted in real time milliseconds */
    private long lastUpdate;

    /** Number of flows which are not empty.*/
    private long nonEmptyFlows;

    /**
     * Empty flow queues idle for longer than this are removed from flows while dequeueNext scans
     * them. The value is static, so all queues share it.
     */
    private static TimeConstant gcInterval = new TimeConstant(
            "fairQueue.gcFlowsAfter", 1, TimeUnit.MINUTES);

    /**
     * Creates a new {@code WeightedFairQueue} with the given parameters.
     * @param capacityPerFlow number of elements per flow that can be enqueued.
     * @param metrics Queue metrics
     */
    public WeightedFairQueue(int capacityPerFlow, QueueMetrics metrics) {
        this.capacityPerFlow = capacityPerFlow;
        this.metrics = metrics;
        this.flows = Maps.newHashMap();
        // The first virtual time advance counts from construction.
        lastUpdate = TimeSync.getMillis();
    }

    /**
     * Enqueue the given element with the specific cost. Fails if the flow has
     * no more capacity. We keep track of the finish time for the element so
     * that the order inside of a given flow is FIFO.
     *
     * @param flowSource the input flow that this element belongs to
     * @param token the element token
     * @param cost estimated cost for the given element
     * @return {@code true} iff the element was added to the queue
     */
    public boolean offer(Weighted flowSource, Object token, long cost) {
        // Weight must be positive and cost at least the weight. This makes cost / weight at least
        // 1, so every enqueue moves the flow's finish time forward.
        assert cost >= 0;
        assert cost >= flowSource.getWeight();
        assert flowSource.getWeight() > 0;

        lock.lock();
        try {
            // Flows are grouped by the equals and hashCode of the flow id.
            FlowQueue flowQueue = flows.get(flowSource);
            long now = TimeSync.getMillis();
            if (flowQueue == null) {
                flowQueue = new FlowQueue(capacityPerFlow, now);
                flows.put(flowSource, flowQueue);
                metrics.onQueuesOpened(1);
            } else {
                // Touching lastActive keeps a known flow from being pruned, even when this offer
                // is then rejected as full.
                flowQueue.lastActive = now;
            }
            // The capacity check comes before nonEmptyFlows is counted, so a rejected element
            // never marks its flow non-empty.
            if (flowQueue.size() == capacityPerFlow) {
                metrics.onQueueFull();
                return false;
            }
            // The flow is counted before virtual time is advanced, so the elapsed time is divided
            // with this flow included.
            if (flowQueue.isEmpty()) {
                nonEmptyFlows++;
            }

            updateVirtualTime(now);

            // Integer division applies here. With lastFinish 100, virtualTime 120, cost 50 and
            // weight 10, finish is 120 + 5 = 125. Finish never drops below the flow's last finish,
            // which keeps each flow FIFO.
            long finish = Math.max(flowQueue.getLastFinish(), virtualTime) + cost / flowSource.getWeight();
            flowQueue.enqueue(new FlowEntry(token, cost, finish));
            // The metric gets the length before this element is counted.
            metrics.onEnqueue(size);
            size++;
            assert size > 0;
            // Each offer adds exactly one element, so waking one waiter is enough.
            notEmpty.signal();
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Based on elapsed time and number of non-empty flows, update the server's
     * virtual time.
     *
     * @param now the current time in milliseconds
     */
    private void updateVirtualTime(long now) {
        assert lock.isHeldByCurrentThread();

        if (nonEmptyFlows == 0) {
            return;
        }
        // With 30 ms elapsed and 3 non-empty flows, virtual time grows by 10. When no flow is
        // non-empty the method returns without moving lastUpdate.
        long advance = (now - lastUpdate) / nonEmptyFlows;
        virtualTime += advance;
        lastUpdate += advance * nonEmptyFlows;
    }

    /**
     * Dequeue the element which according to the flow fairness, has to be executed
     * the next. It blocks in case no request is available.
     */
    @Override
    public Object take() throws InterruptedException {
        // await releases the lock while waiting. dequeueNext takes the same reentrant lock again,
        // which is why it can be called here.
        lock.lock();
        try {
            assert size >= 0;
            while (true) {
                Object next = dequeueNext();
                if (next != null) {
                    metrics.onDequeue();
                    return next;
                }
                notEmpty.await();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Non blocking operation to return a request in case any is available in this
     * queue.
     *
     * @return the next request to be executed or {@code null}
     */
    Object dequeueNext() {
        lock.lock();
        try {
            assert size >= 0;
            if (size == 0) {
                return null;
            }
            FlowQueue queue = null;
            // Despite its name, this holds the smallest finish time seen so far. Starting at
            // Long.MAX_VALUE lets the first non-empty flow win.
            long maxFinish = Long.MAX_VALUE;
            long now = TimeSync.getMillis();
            // The scan uses an explicit iterator so idle empty flows can be removed during it.
            for (Iterator<FlowQueue> iterator = flows.values().iterator(); iterator.hasNext();) {
                FlowQueue flowQueue = iterator.next();
                FlowEntry nextEntry = flowQueue.peek();
                if (nextEntry == null) {
                    // while iterating the flows, prune the empty queues which have
                    // been inactive for longer than the GC interval.
                    if (now - flowQueue.lastActive > gcInterval.getInMs()) {
                        metrics.onQueuesClosed(1);
                        iterator.remove();
                    }
                    continue;
                }
                // keep the queue with the earliest scheduled finish time
                if (flowQueue != null && (nextEntry.finishesBefore(maxFinish))) {
                    queue = flowQueue;
                    maxFinish = nextEntry.finishTime;
                }
            }
            // size > 0 guarantees that at least one flow holds an entry.
            assert queue != null;
            FlowEntry requestToExecute = queue.poll();
            servedCost += requestToExecute.cost;
            size--;
            assert size >= 0;
            // A flow stops counting as non-empty once its last element is taken.
            if (queue.isEmpty()) {
                nonEmptyFlows--;
            }
            assert nonEmptyFlows >= 0;

            // advance the virtual time now that service has been provided.
            updateVirtualTime(TimeSync.getMillis());

            // The drain notification uses this object's monitor, not the lock, because awaitDrain
            // waits on the monitor.
            if (draining && size == 0) {
                synchronized (this) {
                    notifyAll();
                }
            }
            return requestToExecute.token;
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return size == 0;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return size;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits until the queue has been drained by dequeueing or the timeout elapsed.
     * @param timeoutMillis how long to wait at most
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized void awaitDrain(int timeoutMillis) throws InterruptedException {
        // Returns after the notification, the timeout or a spurious wakeup; callers should check
        // isEmpty. A timeout of 0 waits without limit, as with Object.wait.
        draining = true;
        if (size != 0) {
            wait(timeoutMillis);
        }
        draining = false;
    }

    /**
     * @return a mapping of <idx, length> of flows and their backlog.
     */
    public Map queueSizes() {
        // Keys are iteration positions, not flow ids. Empty flows that have not been pruned yet
        // appear with length 0.
        lock.lock();
        try {
            Map sizes = Maps.newHashMap();
            int idx = 0;
            for (Map.Entry<Weighted, FlowQueue> entry : flows.entrySet()) {
                sizes.put(idx, entry.getValue().size());
                idx++;
            }
            return sizes;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drain the queue of all elements and leave it empty.
     * @return instances of request left in the queue
     */
    public List drain() {
        lock.lock();
        try {
            List queueContent = Lists.newArrayList();
            for (Map.Entry<Weighted, FlowQueue> entry : flows.entrySet()) {
                for (FlowEntry queueEntry: entry.getValue()) {
                    queueContent.add(queueEntry.token);
                }
                // Flow queues stay in the map and keep their last finish time; only their elements
                // are removed. Both counters are reset below to match.
                entry.getValue().clear();
            }
            nonEmptyFlows = 0;
            size = 0;
            if (draining) {
                synchronized (this) {
                    notifyAll();
                }
            }
            return queueContent;
        } finally {
            lock.unlock();
        }
    }

    public List describe() {
        lock.lock();
        try {
            List description = Lists.newArrayList();
            description.add("- In-flight tokens: " + servedCost);
            description.add("- Non-empty queues: " + nonEmptyFlows);
            description.add("- Elements count  : " + size);
            description.add("- Time            : " + virtualTime);
            for (Map.Entry<Weighted, FlowQueue> entry : flows.entrySet()) {
                description.add("Queue for flow " + entry.getKey().toString());
                for (FlowEntry queueEntry: entry.getValue()) {
                    description.add(queueEntry.toString());
                }
            }
            return description;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("WeightedFairQueue:");
            for (Map.Entry<Weighted, FlowQueue> entry : flows.entrySet()) {
                sb.append(" flow[").append(entry.getKey().toString()).append("]=");
                sb.append(entry.getValue().toString());
            }
            return sb.toString();
        } finally {
            lock.unlock();
        }
    }
}
