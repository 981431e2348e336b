package com.peldavik.mirror.subscription;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRequest;

/**
 * Starts pull mode for a subscription from the task queue. Does nothing when its listener was
 * cancelled while it waited (the subscription terminated or a newer pull task replaced it).
 */
class PullStartTask extends LocalRequest {
    private static final IdSource operations = new IdSource();

    final PullModeManager pullManager;
    final MirrorSubscription subscription;
    final ReasonTerminationListener listener;

    PullStartTask(PullModeManager pullManager, String databaseName, MirrorSubscription subscription,
                  ReasonTerminationListener listener) {
        super(databaseName, 0, operations.create("mirror-pull", databaseName, String.valueOf(pullManager.domain)));
        this.pullManager = pullManager;
        this.subscription = subscription;
        this.listener = listener;
    }

    @Override
    public void execute(ResultHandler handler) {
        if (listener.isCancelled() || subscription.isTerminated()) {
            handler.cancel();
            return;
        }
        pullManager.startPullMode(subscription);
        handler.succeed(null);
    }
}
