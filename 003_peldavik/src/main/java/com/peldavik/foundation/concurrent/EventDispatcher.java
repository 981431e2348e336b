package com.peldavik.foundation.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.db.KeyedTask;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs keyed tasks on a fixed number of threads, each with a bounded queue. Tasks with the same
 * key always go to the same thread, so they run in submission order. A task that finds its queue
 * full waits for room if the dispatcher is blocking, else it gets a QUEUE_FULL error.
 */
public class EventDispatcher {

    private static final RPC$RPCHeader$ErrorResponse QUEUE_FULL = RPC$RPCHeader$ErrorResponse.newBuilder()
            .setErrorType(RPC$ErrorType.QUEUE_FULL).setErrorMessage("event queue full").build();
    private static final RPC$RPCHeader$ErrorResponse SHUT_DOWN = RPC$RPCHeader$ErrorResponse.newBuilder()
            .setErrorType(RPC$ErrorType.DEVICE_NOT_AVAILABLE).setErrorMessage("event dispatcher shut down").build();

    private final int threads;
    private final int maxQueueLength;
    private final boolean blocking;
    private final String name;
    private final List<ThreadPoolExecutor> executors = new ArrayList<>();
    private final List<LinkedBlockingQueue<Runnable>> queues = new ArrayList<>();

    public EventDispatcher(int threads, int maxQueueLength, boolean blocking, String name) {
        this.threads = threads;
        this.maxQueueLength = maxQueueLength;
        this.blocking = blocking;
        this.name = name;
    }

    public synchronized void start() {
        for (int i = 0; i < threads; i++) {
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(maxQueueLength);
            queues.add(queue);
            executors.add(new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue,
                    new ThreadFactoryBuilder().setNameFormat(name + "-" + i).setDaemon(true)
                            .setUncaughtExceptionHandler(ErrorReporter.getHandler()).build()));
        }
    }

    public void submit(KeyedTask<RPC$RPCHeader$ErrorResponse> task) {
        int index;
        ThreadPoolExecutor executor;
        LinkedBlockingQueue<Runnable> queue;
        synchronized (this) {
            if (executors.isEmpty()) {
                task.onError(SHUT_DOWN);
                return;
            }
            index = Math.floorMod(task.getKey() == null ? 0 : task.getKey().hashCode(), executors.size());
            executor = executors.get(index);
            queue = queues.get(index);
        }
        if (blocking) {
            // The single worker thread keeps taking from the queue; putting waits for room.
            if (executor.getPoolSize() == 0) {
                executor.prestartCoreThread();
            }
            try {
                queue.put(task);
                if (executor.isShutdown() && queue.remove(task)) {
                    task.onError(SHUT_DOWN);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                task.onError(SHUT_DOWN);
            }
            return;
        }
        try {
            executor.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            task.onError(executor.isShutdown() ? SHUT_DOWN : QUEUE_FULL);
        }
    }

    /** Stops the threads; queued tasks get an error. */
    public synchronized void shutdown() {
        for (ThreadPoolExecutor executor : executors) {
            for (Runnable r : executor.shutdownNow()) {
                if (r instanceof KeyedTask) {
                    ((KeyedTask<RPC$RPCHeader$ErrorResponse>) r).onError(SHUT_DOWN);
                }
            }
        }
        executors.clear();
        queues.clear();
    }
}
