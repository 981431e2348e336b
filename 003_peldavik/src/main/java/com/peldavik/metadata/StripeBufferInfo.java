package com.peldavik.metadata;

/**
 * A stripe of a segment that is to be moved to other devices, named by its number in the
 * segment.
 */
public class StripeBufferInfo {
    private final long stripeNumber;

    public StripeBufferInfo(long stripeNumber) {
        this.stripeNumber = stripeNumber;
    }

    public long getStripeNumber() {
        return stripeNumber;
    }
}
