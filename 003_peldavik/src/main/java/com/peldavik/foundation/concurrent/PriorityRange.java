/*
 * Maps priorities in the inclusive range -4..4 to array indices 0..8 and back, logging and
 * clamping values outside it.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.logging.Logging;

public class PriorityRange {
    /**
     * Inclusive.
     */
    private static final int MIN_PRIORITY = -4;
    /**
     * Inclusive.
     */
    private static final int MAX_PRIORITY = 4;


    /**
     * For example -4 gives 0, 0 gives 4 and 4 gives 8; 7 is logged and clamped to 8, and -9 to 0.
     */
    public int toIndex(int priority) {
        // We need to translate priorities back to non-negative indices for
        // the queues[] array.
        if (priority < MIN_PRIORITY) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Received request with unknown priority: %d", priority);
            return 0;
        } else if (priority > MAX_PRIORITY) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Received request with unknown priority: %d", priority);
            return levelCount() - 1;
        }
        // Always holds once the clamping branches have returned, so these checks never throw.
        Preconditions.checkArgument(priority >= MIN_PRIORITY);
        Preconditions.checkArgument(priority <= MAX_PRIORITY);

        return priority - MIN_PRIORITY;
    }

    /**
     * Inverse of toIndex for indices 0..8, e.g. 8 gives 4.
     */
    public int toPriority(int idx) {
        return idx + MIN_PRIORITY;
    }

    public int maxPriority() {
        return MAX_PRIORITY;
    }

    public int minPriority() {
        return MIN_PRIORITY;
    }

    public int levelCount() {
        // Inclusive range:
        return MAX_PRIORITY - MIN_PRIORITY + 1;
    }

}
