/*
 * Runs one scheduled retry of a failed pull. It stops if the subscription was terminated during
 * the backoff; otherwise it restarts pull mode through PullModeManager.
 */
package com.peldavik.mirror.subscription;

class PullRetryTask implements Runnable {
    final MirrorSubscription subscription;
    final PullModeManager pullManager;

    PullRetryTask(PullModeManager pullManager, MirrorSubscription subscription) {
        this.pullManager = pullManager;
        this.subscription = subscription;
    }

    @Override
    public void run() {
        // The subscription may have been terminated since the retry was scheduled.
        if (subscription.isTerminated())
            return;

        // A registered subscription restarts through the task queue; an unregistered one runs
        // startPullMode directly on this scheduler thread.
        if (subscription.isRegistered())
            pullManager.startPullModeAsync(subscription);
        else
            pullManager.startPullMode(subscription);
    }
}
