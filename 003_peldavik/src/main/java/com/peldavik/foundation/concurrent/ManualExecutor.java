/*
 * Queues tasks in an unsynchronized ArrayDeque instead of running them; nothing runs until the
 * owner calls runNext, runLast or runAll, so the caller fixes both the order and the thread of
 * execution.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.collect.Queues;

import java.util.Deque;
import java.util.concurrent.Executor;

public class ManualExecutor implements Executor {

    private Deque tasks = Queues.newArrayDeque();
    public void enqueue(Runnable runnable) {
        tasks.add(runnable);
    }

    public boolean hasNext() {
        return tasks.peek() != null;
    }

    /**
     * Call only when hasNext() is true, since poll returns null on an empty deque.
     */
    public void runNext() {
        ((Runnable) tasks.poll()).run();
    }

    // same as runNext, but removes last element instead of first one.
    // useful for processing items in reverse-order.
    public void runLast() {
        ((Runnable) tasks.removeLast()).run();
    }
    public void rotate() {
        tasks.add(tasks.poll());
    }

    /**
     * Tasks enqueued by a running task are also run before this returns, because the loop
     * re-checks the deque after each task.
     */
    public void runAll() {
        while (hasNext()) {
            runNext();
        }
    }

    @Override
    public void execute(Runnable command) {
        enqueue(command);
    }

    public int size() {
        return tasks.size();
    }
}
