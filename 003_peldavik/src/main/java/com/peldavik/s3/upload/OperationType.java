package com.peldavik.s3.upload;

/**
 * Filter object requests into upload and downloads and try to admit concurrent requests
 * using a global budget. Only apply budgets if all budgets are configured to a non-zero
 * value.
 */
enum OperationType {
    /**
     * The description is used as the metric label, so toString gives label strings such as
     * operation=upload.
     */
    UPLOAD("operation=upload"),
    DOWNLOAD("operation=download");

    private final String description;

    OperationType(String description) {
       this.description = description;
    }

    @Override
    public String toString() {
         return description;
    }
}
