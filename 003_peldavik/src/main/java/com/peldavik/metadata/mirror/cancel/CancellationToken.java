package com.peldavik.metadata.mirror.cancel;

/** Lets the owner of a running mirror task stop it; the task polls isCancelled. */
public interface CancellationToken {

    /** Asks the task to stop; cause says why. */
    void cancel(String cause);

    boolean isCancelled();

    /** Why the task was cancelled. */
    String getReason();
}
