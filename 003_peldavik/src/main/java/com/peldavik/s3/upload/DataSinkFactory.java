package com.peldavik.s3.upload;

import com.google.common.util.concurrent.MoreExecutors;
import com.peldavik.client.FileHandle;

import java.util.concurrent.Executor;

/**
 * Creates the sinks that write upload data to the file system on the upload executor.
 */
public class DataSinkFactory {

    private final Executor executor;

    public DataSinkFactory(Executor executor) {
        this.executor = executor;
    }

    DataSink create(FileHandle handle, long contentLength) {
        return new DataSink(handle, contentLength, MoreExecutors.newSequentialExecutor(executor));
    }
}
