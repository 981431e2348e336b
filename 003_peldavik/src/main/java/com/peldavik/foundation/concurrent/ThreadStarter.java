/*
 * Creates, names and starts worker threads through a process-wide instance. Each thread runs its
 * task wrapped in a PinnedRunnable and uses ErrorReporter's uncaught-exception handler. Both start
 * methods are synchronized on the instance, so two start calls never run at the same time. The
 * tasks list must hold at least as many entries as threads requested; task i goes to thread i, and
 * extra tasks are ignored.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.RoundRobinSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Starts worker threads that get bound to CPU cores.
 */
public class ThreadStarter {

    private static ThreadStarter INSTANCE = new ThreadStarter();

    public static ThreadStarter getInstance() {
        return INSTANCE;
    }

    private int pinnedCount;

    public synchronized List startPinned(String threadName,
                                         int forThisNumberOfThreads,
                                         Set pinToTheseCores,
                                         List tasks) {
        List<Thread> newThreads = Lists.newArrayList();
        // Each call makes a fresh RoundRobinSet, so the choice of cores starts over for every
        // batch of threads.
        RoundRobinSet coreCycle = new RoundRobinSet(pinToTheseCores);

        for (int i = 0; i < forThisNumberOfThreads; i++) {
            // each thread is pinned to a single core, cycling through the given cores
            PinnedRunnable runnable =
                new PinnedRunnable((Runnable) tasks.get(i),
                    Collections.singleton(Integer.valueOf(coreCycle.next())));
            // The handler is set before start(), so an exception thrown at any point in the thread
            // reaches it.
            Thread thread = new Thread(runnable);
            thread.setUncaughtExceptionHandler(ErrorReporter.getHandler());
            newThreads.add(thread);
            // Names run from suffix 0 upward: threadName "worker" with three threads gives
            // worker-0, worker-1 and worker-2.
            thread.setName(threadName + '-' + i);
            // Each thread is started before the next one is built, so if a later tasks.get fails,
            // the threads before it are already running.
            thread.start();
        }

        return newThreads;
    }

    public synchronized List startUnpinned(String prefix,
                                           int newCount,
                                           Set pinToTheseCores,
                                           List tasks) {
        List<Thread> newThreads = Lists.newArrayList();
        for (int i = 0; i < newCount; i++) {
            // Every thread gets the whole core set rather than a single core; a null set makes
            // PinnedRunnable skip pinning.
            PinnedRunnable runnable = new PinnedRunnable((Runnable) tasks.get(i), pinToTheseCores);
            Thread thread = new Thread(runnable);
            thread.setUncaughtExceptionHandler(ErrorReporter.getHandler());
            newThreads.add(thread);
            thread.setName(prefix + '-' + i);
            thread.start();
        }
        return newThreads;
    }
}
