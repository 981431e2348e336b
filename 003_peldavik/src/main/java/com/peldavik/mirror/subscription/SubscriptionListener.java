package com.peldavik.mirror.subscription;

/** Hears of a mirror subscription's stream starting, changing state and stopping. */
public interface SubscriptionListener {

    void onStarted(String databaseId);

    void onStateChanged(String databaseUuid, boolean enabled);

    void onStopped(String databaseUuid);
}
