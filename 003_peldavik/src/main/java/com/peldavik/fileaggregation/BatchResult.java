/*
 * Tallies of a RequestBatch: counts of succeeded and failed requests, plus an error and the item
 * for each failure, added together so both lists share indexes. The getters return the live lists.
 */
package com.peldavik.fileaggregation;

import com.peldavik.common.common.ConfigHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatchResult {
    int failureCount;
    int successCount;
    final List<IOException> errors = new ArrayList<>();
    final List<ConfigHelper> failedItems = new ArrayList<>();

    BatchResult() {
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List<IOException> getErrors() {
        return errors;
    }

    public List<ConfigHelper> getFailedItems() {
        return failedItems;
    }
}
