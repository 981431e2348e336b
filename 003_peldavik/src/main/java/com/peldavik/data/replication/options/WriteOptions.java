package com.peldavik.data.replication.options;

/** How an object write is carried out on the replicas. */
public class WriteOptions {
    private final boolean fullStripeWrite;

    public WriteOptions(boolean fullStripeWrite) {
        this.fullStripeWrite = fullStripeWrite;
    }

    /** The write covers whole objects (stripes), so no old data has to be merged. */
    public boolean isFullStripeWrite() {
        return fullStripeWrite;
    }
}
