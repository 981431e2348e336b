/*
 * Increments a free-buffer count by one unless it has reached the cap, where it is returned
 * unchanged (cap 3: 2 becomes 3, 3 stays 3).
 */
package com.peldavik.foundation.buffer;

import java.util.function.IntUnaryOperator;

class CappedIncrementer implements IntUnaryOperator {
    private final int capacityLimit;

    CappedIncrementer(int capacityLimit) {
        this.capacityLimit = capacityLimit;
    }

    @Override
    public int applyAsInt(int freeCount) {
        if (freeCount < this.capacityLimit) {
            return freeCount + 1;
        } else {
            return freeCount;
        }
    }
}
