package com.peldavik.data.ondisk;

/** Work that must run on a device's stage thread under a given primary epoch. */
public interface EpochRequest {
    /** Runs the work; the result goes to the caller's handler. */
    Object execute(StorageStage stage, int epoch) throws Exception;
}
