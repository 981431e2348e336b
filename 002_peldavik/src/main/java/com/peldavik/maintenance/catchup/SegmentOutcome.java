package com.peldavik.maintenance.catchup;

/**
 * The outcome of catching up one segment; no error type means it succeeded.
 */
class SegmentOutcome {
    static final SegmentOutcome OK = new SegmentOutcome(null, null);

    private final SegmentResult.ErrorType errorType;
    private final String errorDetail;

    SegmentOutcome(SegmentResult.ErrorType errorType, String errorDetail) {
        this.errorType = errorType;
        this.errorDetail = errorDetail;
    }

    SegmentResult.ErrorType getErrorType() {
        return errorType;
    }

    String getErrorDetail() {
        return errorDetail;
    }
}
