/*
 * Holds one pending delete of file data on a dispatcher, with its retry count and time of last
 * attempt. A caller tries deleteFileOnDispatcher, calls recordRetry after a failure, and uses
 * isRetryPending to skip the entry until the backoff for its retry count has passed since
 * lastAttemptTime.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.client.JniClient;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

import java.util.concurrent.TimeUnit;

class FileDeleteRetry {
    private final static TimeConstant backoffFactor = new TimeConstant("mirroring.retryExpBackoffFactor",
            2, TimeUnit.SECONDS);
    private final static DoubleConstant backoffBase = new DoubleConstant("mirroring.retryExpBackoffBase",
            1.5);
    private final static TimeConstant backoffMaximum = new TimeConstant("mirroring.retryExpBackoffMaximum",
            60, TimeUnit.SECONDS);

    private final FILEDATAMODEL$FileStorageDescriptor descriptor;
    private final long fileId;
    public final LogSequenceNumber lsn;
    private final String dispatcherId;
    private final JniClient dispatcherClient;
    public volatile long lastAttemptTime;
    private long retryCount;

    public FileDeleteRetry(FILEDATAMODEL$FileStorageDescriptor descriptor,
            long fileId, LogSequenceNumber lsn, long retryCount,
            String dispatcherId, JniClient dispatcherClient) {
        this.descriptor = descriptor;
        this.fileId = fileId;
        this.lsn = lsn;
        this.dispatcherId = dispatcherId;
        this.dispatcherClient = dispatcherClient;
        this.retryCount = retryCount;
        // The attempt clock starts at construction, so a retryCount above zero passed in is backed
        // off from now.
        lastAttemptTime = TimeSync.getMillis();
    }

    public boolean deleteFileOnDispatcher() {
        try {
            dispatcherClient.deleteFileData(dispatcherId, descriptor);
        } catch (Exception caught) {
            // the callee throws its DispatcherException unchecked
            if (!(caught instanceof DispatcherException)) {
                // Exceptions other than DispatcherException propagate to the caller.
                throw caught;
            }
            DispatcherException e = (DispatcherException) caught;
            // Only a failure at retry count zero is logged; later failures stay silent until a
            // success is logged.
            if (retryCount == 0) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "FAILED to delete file id %d in dispatcher: %s. "
                        + "Omitting further errors until successful.", fileId, e);
            }
            return false;
        }
        // A success after earlier retries is logged with their count.
        if (retryCount > 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Finally deleted file id %d, after %d retries.", fileId, retryCount);
        }
        return true;
    }

    public void recordRetry() {
        retryCount++;
        lastAttemptTime = TimeSync.getMillis();
    }

    public boolean isRetryPending(long now) {
        long sinceLastRetry = now - lastAttemptTime;
        // With a retry count of zero, nothing is ever pending, so a fresh entry is tried at once.
        return retryCount > 0 && sinceLastRetry < computeBackoff(retryCount);
    }

    static long computeBackoff(long retryCount) {
        // The power is truncated to a long before it is multiplied. With the values given here
        // (base 1.5, factor 2 s, maximum 60 s), retry 1 gives 1×2000 = 2000 ms, retry 2 gives
        // 2×2000 = 4000 ms, retry 3 gives 3×2000 = 6000 ms, and retry 10 gives 57×2000 = 114000
        // ms, which is capped at 60000 ms.
        return Math.min((long)Math.pow(backoffBase.get(), retryCount)*backoffFactor.getInMs(), backoffMaximum.getInMs());
    }
}
