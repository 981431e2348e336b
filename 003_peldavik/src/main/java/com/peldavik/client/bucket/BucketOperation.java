/*
 * Labels for bucket-management latency samples; toString returns the "op=..." text that
 * BucketManager passes to LatencyTimer.record.
 */
package com.peldavik.client.bucket;

enum BucketOperation {

    RESOLVE("op=resolve"),
    CREATE_CLIENT("op=create_client"),
    PUBLISH("op=publish"),
    UNPUBLISH("op=unpublish"),
    CREATE("op=create"),
    IS_EMPTY("op=is_empty"),
    DELETE("op=delete"),
    LIST("op=list");

    private final String label;

    BucketOperation(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
