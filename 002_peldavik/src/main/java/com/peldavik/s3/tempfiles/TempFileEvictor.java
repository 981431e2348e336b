/*
 * Runs a periodic cleanup of temporary files across all buckets. The constructor schedules the
 * instance itself on the given executor with a fixed delay, using the configured interval as both
 * the initial delay and the gap between rounds; stop cancels that schedule. Each round asks the
 * factory for bucket clients and opens each bucket's volume with the system context. It then lets
 * the ObjectListing evict temporary files and runs TempFileCleaner on the same filesystem. Each
 * round is timed in a histogram, and only completed rounds are counted.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.FileSystem;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.BucketClientFactory;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.Metrics;
import com.peldavik.util.SizeFormatter;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TempFileEvictor implements Runnable {
    private static final TimeConstant EVICTION_INTERVAL =
        new TimeConstant("s3.tempFileEviction.interval",
            5L, TimeUnit.MINUTES);

    private static final Metric roundsCounter = new Metric(
        "/s3/temp_file_eviction/rounds", Metrics.MetricDescription.Unit.NO_UNIT,
        "Number of successfully executed eviction rounds."
    );

    private static final HistogramMetric latencyMetric = new HistogramMetric(
        "/s3/temp_file_eviction/handler_latency",
        "Latencies for temp file eviction rounds.",
        HistogramMetric.DEFAULT_BUCKETS
    );

    private final BucketClientFactory client;
    private final ObjectListing remover;
    private final ScheduledFuture evictionFuture;

    public TempFileEvictor(BucketClientFactory client, ObjectListing remover,
                           ScheduledExecutorService scheduler) {
        this.client = client;
        this.remover = remover;
        // Scheduling starts in the constructor, so the evictor is active as soon as it is built,
        // and the first round runs one interval later.
        this.evictionFuture = scheduler.scheduleWithFixedDelay(
            this,
            EVICTION_INTERVAL.getInMs(),
            EVICTION_INTERVAL.getInMs(),
            TimeUnit.MILLISECONDS
        );
    }

    public void stop() {
        // Passing false lets a round already in progress finish instead of interrupting it.
        evictionFuture.cancel(false);
    }

    @Override
    public void run() {
        MetricTimer timer = latencyMetric.startTimer();
        try {
            evictExpired();
            // Counted only when evictExpired returns normally.
            roundsCounter.increment();
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Temporary file eviction failed and will be retried in " +
                    "%s ms, because %s", EVICTION_INTERVAL.getInMs(), e);
        } finally {
            // The timer is updated whether or not the round failed.
            timer.stop();
        }
    }

    private void evictExpired() {
        final Iterator<BucketClient> bucketClients = client.getBucketClients();
        while (bucketClients.hasNext()) {
            final BucketClient client = bucketClients.next();
            // A null element ends the round early, skipping any clients after it.
            if (client == null) {
                break;
            }
            FileSystem fs = client.getVolume().openFileSystem(FileSystem.SYSTEM_CONTEXT);
            // Both cleanup steps share one filesystem opened with the system context; an exception
            // in either aborts the remaining buckets for this round.
            remover.evictTempFiles(fs);
            TempFileCleaner.cleanUp(fs);
        }
    }
}
