package com.peldavik.client;

import com.peldavik.foundation.concurrent.ResultHandler;

/** One call of the maintenance client into the native client. */
interface Operation {

    /**
     * Runs the call and reports its outcome to the callback. Returns false if a blocking
     * operation could not run yet (EAGAIN); the callback is then not called.
     */
    boolean execute(ResultHandler callback);

    /** A non-blocking operation fails instead of waiting when it can't run now. */
    boolean isNonBlocking();
}
