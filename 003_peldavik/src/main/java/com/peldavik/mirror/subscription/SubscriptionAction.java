package com.peldavik.mirror.subscription;

import com.peldavik.foundation.ErrorResponseException;

/** Runs on a subscription once its checkpoint pull completed, before streaming starts. */
public interface SubscriptionAction {

    void process(MirrorSubscription subscription) throws ErrorResponseException;
}
