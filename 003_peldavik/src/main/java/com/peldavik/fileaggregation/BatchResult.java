package com.peldavik.fileaggregation;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled in by RequestBatch. Every failure adds one error and one item, so both lists always have
 * the same size.
 */
public class BatchResult {
    int failureCount;
    int successCount;
    final List errors = new ArrayList();
    final List failedItems = new ArrayList();

    BatchResult() {
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List getErrors() {
        return errors;
    }

    public List getFailedItems() {
        return failedItems;
    }
}
