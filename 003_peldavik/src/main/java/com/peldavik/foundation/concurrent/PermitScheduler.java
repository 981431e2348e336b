/*
 * Runs OperationTasks on a fixed set of threads that share one RunnableScheduler queue, which
 * takes each task with its priority. schedule enqueues a task and releases one semaphore permit,
 * and a PermitWorker acquires a permit and then polls the queue. Threads are created in the
 * constructor but run only after start, which also registers the scheduler and its stats. shutdown
 * interrupts and joins every thread, cancels the tasks still queued and unregisters. failStalled
 * fails tasks that have run too long on their workers.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class PermitScheduler implements ManagedExecutor, Scheduler2 {
    /**
     * Shared marker task. failStalled counts it as a stall but neither fails a sink nor logs it.
     * Its run and most getters throw, so it must never be executed.
     */
    static final OperationTask stalledDummy = new StalledDummyTask(NullSink.getInstance());

    final WorkerGroup threadGroup;
    final Collection cores;
    final RunnableScheduler queue;
    private final SchedulerStatsReporter statsReporter;
    /**
     * One worker per thread, checked for stalled operations.
     */
    private final PermitWorker[] workerTasks;
    final Thread[] threads;
    /**
     * Starts at zero with one permit per scheduled task, so idle workers block in acquire until
     * schedule releases one.
     */
    final Semaphore permits;

    public PermitScheduler(final WorkerGroup threadGroup, final Collection cores,
                           final int nThreads, RunnableScheduler queue, SchedulerStatsReporter statsReporter,
                           String baseName) {
        assert nThreads > 1 : "Worker permit management won't work for less than two threads/core.";
        this.threadGroup = threadGroup;
        this.cores = cores;
        this.queue = queue;
        this.statsReporter = statsReporter;
        workerTasks = new PermitWorker[nThreads];
        threads = new Thread[nThreads];
        for (int i = 0; i < nThreads; ++i) {
            workerTasks[i] = new PermitWorker(this);
            // Threads are named baseName-t0, baseName-t1 and so on, and index i links
            // workerTasks[i] to threads[i].
            threads[i] = new Thread(workerTasks[i], baseName + "-t" + i);
        }
        permits = new Semaphore(0);
    }

    @Override
    public TaskFuture schedule(OperationTask task) {
        // The task is marked queued and put in the queue before its permit is released, so the
        // worker that wakes finds it there.
        task.enqueue(threadGroup.getName());
        TaskFuture fut = queue.enqueue(task, task.getPriority());
        permits.release();
        return fut;
    }

    /**
     * Take the next task from the queue
     *
     * @param skipPermitCheck if true, no permit is acquired before the first poll
     * @return the next task from the queue
     * @throws InterruptedException if the thread is interrupted while waiting for a permit
     */
    OperationTask takeTask(boolean skipPermitCheck) throws InterruptedException {
        OperationTask task = null;
        // A permit does not guarantee a task: when pollNext returns null, the loop acquires
        // another permit. Example: with skipPermitCheck true and an empty queue, the first poll
        // yields null and the second pass blocks in acquire.
        while (task == null) {
            if (skipPermitCheck) {
                skipPermitCheck = false;
            } else {
                permits.acquire();
            }
            task = queue.pollNext();
        }
        return task;
    }

    @Override
    public void start() {
        for (Thread thread : threads) {
            // Threads already running are skipped.
            if (!thread.isAlive()) {
                thread.start();
            }
        }
        ExecutorRegistry.register(threadGroup.getName(), this);
        statsReporter.addScheduler("scheduler=" + threadGroup.getName());
    }

    @Override
    public void shutdown() {
        boolean interrupted = false;
        for (Thread t : threads) {
            t.interrupt();
            while (true) {
                try {
                    t.join();
                    break;
                } catch (InterruptedException ex) {
                    // The interrupt is remembered and restored at the end, and joining continues
                    // so every thread is awaited.
                    interrupted = true;
                }
            }
        }

        RPC$RPCHeader$ErrorResponse errorResponse =
                RpcChecks.getErrorResponse(RPC$ErrorType.DEVICE_NOT_AVAILABLE,
                        "Executor %s has been shutdown", threadGroup.getName());
        // Queued tasks are cancelled only after every worker has ended, so none is picked up
        // meanwhile.
        queue.cancelAll(errorResponse);

        threadGroup.shutdown();
        queue.shutdown();
        statsReporter.removeScheduler("scheduler=" + threadGroup.getName());
        ExecutorRegistry.unregister(threadGroup.getName(), this);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public RecordHolder getWorkerStatus() {
        return threadGroup.getStats();
    }

    @Override
    public TaggedRecord getQueueStatus() {
        // Keyed by priority index.
        long[] queueSizes = queue.queueSizes();
        Map<Integer, Long> attributes = new TreeMap<>();
        // Example: sizes {3, 0, 5} become {0=3, 1=0, 2=5}.
        for (int i = 0; i < queueSizes.length; i++) {
            attributes.put(i, queueSizes[i]);
        }
        TaggedRecord stats = new TaggedRecord();
        stats.attributes = attributes;
        return stats;
    }

    @Override
    public String getExecutorName() {
        return threadGroup.getName();
    }

    @Override
    public boolean hasPendingTasks() {
        return !queue.isEmpty();
    }

    @Override
    public int failStalled(long stalledTimeNanos, RPC$RPCHeader$ErrorResponse errorResponse) {
        final long now = TimeSync.getNanos();

        final int threadCount = getThreadCount();
        int nStalls = 0;
        boolean allStalled = true;
        for (int i =0; i < threadCount ; i++) {
            final PermitWorker worker = workerTasks[i];
            OperationTask stalled = worker.findStalledOperation(now, stalledTimeNanos);
            if (stalled == null) {
                allStalled = false;
                continue;
            }

            nStalls++;
            // The marker still counts in nStalls and keeps allStalled true.
            if (stalled != stalledDummy) {
                // A failing sink is reported, and the loop goes on to the next worker.
                try {
                    stalled.getResponseSink().fail(errorResponse);
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                }

                // An override of -1 logs the stall limit converted to milliseconds; for example,
                // 20,000,000,000 ns give 20000 ms, logged as 20 secs. Any other override is logged
                // as that value divided by 1000.
                final long timeoutMs = stalled.getTimeoutOverride() == -1 ? stalledTimeNanos / 1000000 : stalled.getTimeoutOverride();
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Execution of operation %s considered stalled (%s thread %d) after %d secs, " +
                                "failing operation",
                        stalled, threadGroup.getName(), worker.getThread().getId(),
                        timeoutMs/1000);
                Thread original = threads[i];
                // Checks that worker i runs on threads[i].
                assert original.getId() == worker.getThread().getId();
            }
        }

        // With every worker stuck, nothing can take queued tasks, so all of them are cancelled
        // with the same error.
        if (allStalled) {
            queue.cancelAll(errorResponse);
        }

        return nStalls;
    }

    @Override
    public int getThreadCount() {
        return threads.length;
    }
}
