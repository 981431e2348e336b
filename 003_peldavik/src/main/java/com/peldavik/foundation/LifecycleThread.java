package com.peldavik.foundation;

import java.util.concurrent.CountDownLatch;

/**
 * A service thread that reports its lifecycle: run() calls notifyStarted() once it is ready and
 * notifyStopped() when it ends, or handleCrash() when it dies of an error. Other threads wait for
 * these moments with waitForStartup()/waitForShutdown().
 */
public class LifecycleThread extends Thread {

    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile LifecycleListener listener;

    public LifecycleThread(String name) {
        super(name);
    }

    public void setLifecycleListener(LifecycleListener listener) {
        this.listener = listener;
    }

    protected void notifyStarted() {
        started.countDown();
        LifecycleListener l = listener;
        if (l != null) {
            l.onStartup();
        }
    }

    protected void notifyStopped() {
        started.countDown();
        stopped.countDown();
        LifecycleListener l = listener;
        if (l != null) {
            l.onShutdown();
        }
    }

    /** The thread dies of {@code t}: the listener (or, without one, the ErrorReporter) is told. */
    protected void handleCrash(Throwable t) {
        started.countDown();
        stopped.countDown();
        LifecycleListener l = listener;
        if (l != null) {
            l.onError(t);
        } else {
            ErrorReporter.report(t);
        }
    }
    /** Waits until the thread has started (or ended). */
    public void waitForStartup() {
        awaitUninterruptibly(started);
    }

    /** Waits until the thread has stopped (or crashed). */
    public void waitForShutdown() {
        awaitUninterruptibly(stopped);
    }

    static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
