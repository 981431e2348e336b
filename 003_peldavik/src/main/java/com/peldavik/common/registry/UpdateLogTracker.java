package com.peldavik.common.registry;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;

/** Follows the registry's update log as seen by this service. */
public interface UpdateLogTracker {

    /**
     * Returns once the registry state seen here includes the update with the given sequence
     * number; fails (e.g. with a timeout) if it does not get there.
     */
    void awaitSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber) throws ErrorResponseException;
}
