package com.peldavik.metadata.mirror.pull;

/** How a pull of a mirror source's state ended. */
public class PullResult {

    public enum Status {
        OK,
        FAILED,
        CANCELLED
    }

    private final Status status;
    private final String errorMessage;

    public PullResult(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public static PullResult ok() {
        return new PullResult(Status.OK, null);
    }

    public Status getStatus() {
        return status;
    }

    /** Why the pull failed; null when it succeeded. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
