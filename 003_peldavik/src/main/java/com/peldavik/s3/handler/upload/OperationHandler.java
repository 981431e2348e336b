/*
 * Every cleanup interval (given as one hour) the scheduled task walks all buckets, opens each
 * one's file system with privileged credentials and has both the object uploader and the multipart
 * uploads remove their stale uploads there. The task is scheduled in the constructor, so cleanup
 * starts with no further call, and stop cancels it.
 */
package com.peldavik.s3.handler.upload;

import com.peldavik.client.FileSystemClient;
import com.peldavik.client.bucket.Bucket;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.upload.MultipartUploads;
import com.peldavik.s3.upload.ObjectUploader;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Removes, bucket by bucket, what interrupted uploads leave behind: staged object data and stale
 * multipart uploads. Runs periodically on its own scheduler until stopped.
 */
public class OperationHandler {
    private static final TimeConstant CLEANUP_INTERVAL =
            new TimeConstant("peldavik.s3.upload.cleanup_interval", 1, TimeUnit.HOURS);

    private final BucketManager buckets;
    private final ObjectUploader uploader;
    private final ScheduledFuture<?> task;

    public OperationHandler(BucketManager buckets, ObjectUploader uploader, ScheduledExecutorService scheduler) {
        this.buckets = buckets;
        this.uploader = uploader;
        long interval = CLEANUP_INTERVAL.getInMs();
        // The first pass runs one interval after construction, not at once; with a fixed delay the
        // next pass waits until the previous one has finished.
        this.task = scheduler.scheduleWithFixedDelay(this::cleanup, interval, interval, TimeUnit.MILLISECONDS);
    }

    /** One pass over all buckets; a failing bucket does not stop the others. */
    void cleanup() {
        try {
            for (Iterator<Bucket> it = buckets.bucketIterator(); it.hasNext(); ) {
                Bucket bucket = it.next();
                try {
                    FileSystemClient client = bucket.forUser(FileSystemClient.PRIVILEGED_CREDENTIALS).getFileSystem();
                    uploader.cleanupStaleUploads(client);
                    MultipartUploads.cleanupStaleUploads(client);
                } catch (Throwable t) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Cleanup of bucket %s failed: %s", bucket, t);
                }
            }
        } catch (Throwable t) {
            // Catching every Throwable matters here: an exception escaping a task run by
            // scheduleWithFixedDelay would suppress all later runs.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Cleanup of stale uploads failed: %s", t);
        }
    }

    public void stop() {
        // Passing false lets a pass that is already running finish instead of interrupting it.
        task.cancel(false);
    }
}
