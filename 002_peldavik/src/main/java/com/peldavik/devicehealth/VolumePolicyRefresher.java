/*
 * Marks cached volume policies stale in response to transaction commits, policy changes, label
 * changes and volume lifecycle events. The first three invalidate every volume obtained from
 * TaskTransactionFactory, while a lifecycle event invalidates only the named volume. Invalidation
 * only sets a flag, so each volume reloads its policies lazily on its next policy read.
 */
package com.peldavik.devicehealth;

import com.peldavik.common.transaction.Transaction;
import com.peldavik.common.transaction.TransactionListener;
import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.registry.database.store.PolicyChangeListener;
import com.peldavik.registry.events.EventListener;
import com.peldavik.registry.events.EventType;
import com.peldavik.registry.events.LabelChangeListener;

import java.util.Collection;

/**
 * Invalidates the policies of cached volumes when relevant changes occur.
 */
public class VolumePolicyRefresher implements TransactionListener, PolicyChangeListener,
        LabelChangeListener, EventListener {
    @Override
    public void onTransactionCommitted(long l, Collection c, Transaction txn) {
        refreshAllPolicies();
    }

    @Override
    public void onPoliciesChanged() {
        refreshAllPolicies();
    }

    @Override
    public void onLabelChanged(String label) {
        refreshAllPolicies();
    }

    @Override
    public void onEvent(EventType lifecycle, String volumeName) {
        // Any other event type returns without invalidating anything.
        if (lifecycle != EventType.VOLUME_LIFECYCLE) {
            return;
        }

        refreshPolicies(volumeName);
    }

    private void refreshAllPolicies() {
        try {
            TaskTransactionFactory.getInstance().getVolumes().forEach(CachedVolume::invalidatePolicies);
        } catch (ErrorResponseException e) {
            // Transient failures are dropped without logging; other failures are logged as
            // warnings, and the cached policies stay as they were until the next trigger.
            if (!ErrorClassifier.isTransient(e)) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Could not trigger update for cached volume policies, they might be outdated: %s", e);
            }
        }
    }

    private void refreshPolicies(String volumeName) {
        try {
            CachedVolume v = TaskTransactionFactory.getInstance().getVolume(volumeName);
            // A name with no cached volume yields null, and nothing is invalidated.
            if (v != null) {
                v.invalidatePolicies();
            }
        } catch (ErrorResponseException e) {
            if (!ErrorClassifier.isTransient(e)) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Could not trigger update for cached volume policies of %s, it might be outdated: %s", volumeName, e);
            }
        }
    }

}
