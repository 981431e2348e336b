package com.peldavik.flease;

/**
 * Empty task queued to wake up the flease thread on shutdown.
 *
 */
class ShutdownTask extends FleaseTask {
    final FleaseThread flease;

    ShutdownTask(FleaseThread flease) {
        super(flease);
        this.flease = flease;
    }

    /**
     * Intentionally empty: queueing this task only wakes the blocked poll in run().
     */
    @Override
    public void run() {
        
    }
}
