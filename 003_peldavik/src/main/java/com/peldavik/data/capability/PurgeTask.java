/*
 * Runs purge on the table in a loop until the thread is interrupted, sleeping for the interval
 * purge returns; purgeInProgress is set and cleared under the purgeThread monitor, with notifyAll
 * after each pass.
 */
package com.peldavik.data.capability;

/** The loop of the purge thread: purges the table, then sleeps for the interval it returns. */
class PurgeTask implements Runnable {
    private final OpenFileTable table;

    PurgeTask(OpenFileTable table) {
        this.table = table;
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        while (!self.isInterrupted()) {
            long sleepMs;
            synchronized (table.purgeThread) {
                table.purgeInProgress = true;
            }
            try {
                sleepMs = table.purge();
            } finally {
                // Runs even if purge throws, so the flag never stays set.
                synchronized (table.purgeThread) {
                    table.purgeInProgress = false;
                    table.purgeThread.notifyAll();
                }
            }
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // Sleep clears the interrupt flag when it throws, so the loop check would miss it;
                // returning here ends the thread.
                return;
            }
        }
    }
}
