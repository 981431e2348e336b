package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyLocation;

/**
 * Copies the data of a file from one location to another; the handler gets the outcome.
 */
public interface DataWriter {

    /** Returns the id of the started copy. */
    String copyData(COPYWORKER$CopyLocation source, COPYWORKER$CopyLocation target, long expectedBytes,
            ResultHandler handler) throws ErrorResponseException;
}
