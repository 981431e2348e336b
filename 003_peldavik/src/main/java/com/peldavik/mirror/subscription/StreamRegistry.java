package com.peldavik.mirror.subscription;

/** Tells whether a local database still has a registered mirror subscription. */
public interface StreamRegistry {

    boolean hasSubscription(String databaseUuid);
}
