package com.peldavik.maintenance.catchup;

import com.peldavik.maintenance.FileEntry;

/**
 * The outcome of catching up all segments of one file: the first error met, if any.
 */
class SegmentResult {
    /** What went wrong while catching up a segment. */
    enum ErrorType {
        REPLICA_RESET_FAILED,
        EC_CATCHUP_FAILED,
        EC_STRIPE_REBUILD_FAILED
    }

    final SegmentCatchUpGroup group;
    ErrorType errorType;
    String errorDetail;

    SegmentResult(SegmentCatchUpGroup group) {
        this.group = group;
    }

    FileEntry getBatch() {
        return group.batch;
    }

    ErrorType getErrorType() {
        return errorType;
    }

    String getErrorDetail() {
        return errorDetail;
    }
}
