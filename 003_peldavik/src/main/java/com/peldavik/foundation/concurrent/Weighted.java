package com.peldavik.foundation.concurrent;

/**
 * A flow identifier which carries a weight.
 */
public interface Weighted {
    /**
     * Must be positive, because the fair queue divides each element's cost by it.
     */
    long getWeight();
}
