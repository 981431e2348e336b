package com.peldavik.mirror.subscription;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.mirror.cancel.CancellationToken;
import com.peldavik.metadata.mirror.pull.LogPullRequest;
import com.peldavik.task.throttle.LocalRequestScheduler;

/**
 * Pulls what a mirror misses from its source: the source's checkpoint and the log after the
 * request's position. Also the log puller of a subscription's stream pipeline.
 */
public interface CheckpointFetcher {

    /**
     * Fetches the missing state into the subscription's database. The callback succeeds with a
     * {@link com.peldavik.metadata.mirror.pull.PullResult}; the token stops the fetch.
     */
    void fetchMissingState(LogPullRequest request, CancellationToken token, MirrorSubscription subscription,
                           LocalRequestScheduler taskQueue, ResultHandler callback);
}
