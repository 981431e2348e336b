package com.peldavik.s3.upload;

/** Labels of the digest latency metric: adding a buffer and computing the result. */
enum MetricOperation {
    PUT("op=put"), HASH("op=hash");

    private final String label;

    MetricOperation(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
