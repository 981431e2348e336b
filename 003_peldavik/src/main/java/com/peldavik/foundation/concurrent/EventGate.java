package com.peldavik.foundation.concurrent;

/**
 * EventGate hands out a single permit at a time, or lets every waiter
 * pass while it is opened.
 * <p>
 * The implementation does not synchronize on "this".
 */
public class EventGate {

    private final Object monitor = new Object();
    private boolean permitted;
    /**
     * volatile so awaitAndConsume can test it without the monitor; permitted is only touched while
     * holding the monitor.
     */
    private volatile boolean opened;

    public void open() {
        synchronized (monitor) {
            assert (!opened);
            opened = true;
            // notifyAll releases every waiter in both await methods.
            monitor.notifyAll();
        }
    }

    public void closeGate() {
        synchronized (monitor) {
            assert (opened);
            opened = false;
        }
    }

    /**
     * Wait until a permit is available or the gate is open, then consume the permit.
     * 
     * @throws InterruptedException if interrupted while waiting.
     */
    public void awaitAndConsume() throws InterruptedException {
        // Fast path while the gate is open; no permit is consumed.
        if(opened) {
            return;
        }
        synchronized (monitor) {
            while (permitted == false && opened == false) {
                monitor.wait();
            }
            // Also runs when woken only by open, so a pending permit is consumed then too.
            permitted = false;
            // Wakes every waiter, so awaitAvailable callers see the consumed permit and other
            // consumers wait again.
            monitor.notifyAll();
        }
    }

    /**
     * Wait until the pending permit has been consumed or the gate is open.
     */
    public void awaitAvailable() throws InterruptedException {
        synchronized (monitor) {
            while (permitted == true && opened == false) {
                monitor.wait();
            }
        }
    }
    /**
     * Issue a permit and wake a waiting thread.
     */
    public void releasePermit() {
        synchronized (monitor) {
            assert (opened == false);
            assert (permitted == false);
            permitted = true;
            // Wakes a single waiter, since one permit serves one consumer.
            monitor.notify();
        }
}
}
