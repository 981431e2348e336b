/*
 * Lifecycle states of a mirror subscription, checked in MirrorSubscription.setState.
 */
package com.peldavik.mirror.subscription;

public enum SubscriptionState {
    INITIAL,
    STREAM_STARTED,
    PULL_MODE_STARTED,
    CHECKPOINT_PULLED,
    PULL_RESUMED,
    TERMINATED
}
