/*
 * Runs Request2 operations on a fixed number of Worker threads that all take from one
 * SinglePriorityQueue bounded by the permit limit. After construction, setCorePinning may choose
 * cores. start then creates the workers, starts their threads and registers the executor. submit
 * marks a request queued and offers it, and each worker loops on takeNext, which blocks on the
 * queue and hands the request to the WorkDispatcher. failStalled, failAll and shutdown fail stuck
 * or waiting requests together with the follow-up requests queued on their shard backlog.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class OperationExecutor implements ManagedExecutor {
    /**
     * A positive override replaces both the queue length and the permit limit; for example, 500
     * makes both 500. The default 0 keeps the constructor arguments.
     */
    private static final IntegerConstant queueLengthOverride =
            new IntegerConstant("executor.dynamicShardsExecutor.overrideQueueLength", 0);

    private final int threadCount;
    /**
     * Null until setCorePinning is called; start uses startPinned only when it is set.
     */
    private Set cores;
    private final QueueMetrics queueMetrics;
    private final List workers;
    private List threads;
    protected final WorkerGroup group;
    protected final String executorName;
    protected final int queueLength;
    protected final boolean pinned;
    protected final SinglePriorityQueue queue;
    private final WorkDispatcher dispatcher;

    OperationExecutor(int nThreads, int permitLimit, int defaultQueueLength,
                      boolean enablePinning, String name) {
        threadCount = nThreads;
        executorName = name;
        pinned = enablePinning;
        if (queueLengthOverride.get() > 0) {
            queueLength = queueLengthOverride.get();
            permitLimit = queueLengthOverride.get();
        } else {
            queueLength = defaultQueueLength;
        }
        group = new WorkerGroup(executorName, nThreads, -1L);
        queueMetrics = new QueueMetrics(executorName, permitLimit);
        queue = new SinglePriorityQueue(permitLimit, queueMetrics);
        workers = new ArrayList();
        dispatcher = new WorkDispatcher(executorName, group);
    }

    public void start() {
        for (int i = 0; i < threadCount; i++) {
            workers.add(new Worker(this));
        }
        if (cores != null) {
            threads = ThreadStarter.getInstance()
                    .startPinned(executorName, threadCount, cores, workers);
        } else {
            threads = ThreadStarter.getInstance()
                    .startUnpinned(executorName, threadCount, CpuPoolManager.getInstance().unreservedCpus(), workers);
        }
        ExecutorRegistry.register(executorName, this);
    }

    public void shutdown() {
        // The queue is closed first, so nothing new is accepted while the threads are interrupted
        // and joined. Each Worker leaves its loop when interrupted.
        queue.close();
        if (threads != null) {
            for (Thread t : (List<Thread>) threads) {
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    ie.printStackTrace();
                }
            }
        }
        threads = null;
        group.shutdown();
        ExecutorRegistry.unregister(executorName, this);
        // Requests still queued after the threads are gone are failed with a device-not-available
        // error.
        RPC$RPCHeader$ErrorResponse errorResponse = RpcChecks.getErrorResponse(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                "Executor " + executorName + " is shutting down");
        failAll(errorResponse);
    }

    boolean submit(Request2 request) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "%s %s send to worker queue",
                    executorName, request);
        }
        // The request is marked queued before the offer, so this happens even when the offer
        // returns false.
        request.enqueue(executorName);
        return queue.offer(request);
    }

    /**
     * For each worker whose current request has run longer than stalledTimeNanos, the request's
     * response sink and the request itself are failed, then every request queued behind it on its
     * shard. Returns the number of stalled workers.
     */
    public int failStalled(long stalledTimeNanos, RPC$RPCHeader$ErrorResponse errorResponse) {
        final long now = System.nanoTime();

        int nStalls = 0;
        // Stays true only if no worker is idle or within time. With an empty worker list it also
        // stays true, so failAll runs.
        boolean allStalled = true;
        for (Object w : workers) {
            final Worker worker = (Worker) w;
            Request2 stalled = worker.findStalledOperation(now, stalledTimeNanos);
            if (stalled == null) {
                allStalled = false;
                continue;
            }

            nStalls++;
            // Example: 30,000,000,000 ns give 30000 ms, logged as 30 secs.
            final long stalledMs = stalledTimeNanos / 1000000;
            // send error response to client (option 1:)
            final RpcResponseSink sink = stalled.getResponseSink();
            if (sink != null) {
                sink.fail(errorResponse);
            }
            // fail sequential follow-up operations (option 2:)
            failOperation(stalled, errorResponse);
            // Draining the backlog takes the follow-up requests off the shard so each can be
            // failed too.
            final Collection dependents = stalled.shard.drainQueue();
            for (Request2 d : (Collection<Request2>) dependents) {
                failOperation(d, errorResponse);
            }

            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Execution of operation %s considered stalled (%s thread %d) after %d secs, " +
                            "failing operation along with %d back-logged operations",
                    stalled.toString(), executorName, worker.getThread().getId(), stalledMs/1000, dependents.size());
        }

        // When every worker is stuck, no thread is left to take queued requests, so those are
        // failed as well.
        if (allStalled) {
            failAll(errorResponse);
        }

        return nStalls;
    }

    public synchronized void failAll(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Each drained request is failed in its own try, so one that throws does not stop the
        // rest.
        final Collection drained = queue.drainAll();
        for (Request2 operation : (Collection<Request2>) drained) {
            try {
                assert operation.shard != null : operation;
                failWithDependents(operation, errorResponse);
            } catch (Throwable t) {
                Logging.logError(this, "Error while failing request", t);
            }
        }
    }

    /**
     * Anything thrown by the fail call is reported and swallowed, so callers can go on to the next
     * request.
     */
    private synchronized void failOperation(Request2 operation, RPC$RPCHeader$ErrorResponse errorResponse) {
        try {
            operation.fail(errorResponse);
        } catch (Throwable throwable) {
            // inconsistent but we want to release permit and acquire next operation
            ErrorReporter.report(throwable);
        }
    }

    private synchronized void failWithDependents(Request2 operation,
                                                 RPC$RPCHeader$ErrorResponse errorResponse) {
        // The backlog is acquired, released, drained of its queued followers and closed before any
        // request is failed. For a RefCountedAction backlog, onAcquired raises its count and
        // onClose hands it back to its owner.
        ShardBacklog b = operation.shard;
        b.onAcquired();
        b.release();
        Collection dependents = b.drainQueue();
        b.onClose();
        failOperation(operation, errorResponse);
        for (Request2 d : (Collection<Request2>) dependents) {
            failOperation(d, errorResponse);
        }
    }

    /**
     * Take the next operation from the queue and hand it to the worker.
     *
     * @param worker the worker to run the operation
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    void takeNext(Worker worker) throws InterruptedException {
        final Request2 operation = (Request2) queue.take();
        // The request is marked dequeued under this executor's name before the worker gets it.
        operation.dequeue(executorName);
        dispatcher.dispatch(worker, operation);
    }

    Request2 takeOperation(Worker worker) throws InterruptedException {
        final Request2 operation = (Request2) queue.take();
        operation.dequeue(executorName);
        // Unlike takeNext, this returns the request to the caller, who hands it back through
        // returnOperation when done.
        dispatcher.dispatchBlocking(worker, operation);
        return operation;
    }

    void returnOperation(Worker worker, Request2 operation) {
        dispatcher.release(worker, operation);
    }

    boolean hasPending() {
        return queue.isClosed();
    }

    public int getThreadCount() {
        return threadCount;
    }

    public String getExecutorName() {
        return executorName;
    }

    @Override
    public RecordHolder getWorkerStatus() {
        return group.getStats();
    }

    @Override
    public TaggedRecord getQueueStatus() {
        return queueMetrics.snapshot(queue.sizeByPriority());
    }

    /**
     * Enable CPU core affinity and pin threads to the specified cores.
     * <p>
     * The method must be called before {@link #start()}.
     *
     * @param cores The cores to which the threads of this executor should be pinned.
     */
    public void setCorePinning(Set cores) {
        assert cores != null && cores.size() > 0 : "invalid array of cores for pinning: " + cores;
        this.cores = cores;
    }
}
