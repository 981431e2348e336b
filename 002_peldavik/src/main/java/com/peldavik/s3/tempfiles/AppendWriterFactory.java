/*
 * Picks how an upload's buffers are written and owns the latency histogram that both writer kinds
 * record into.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.FileHandle;
import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.s3.S3Limits;

import java.util.concurrent.ExecutorService;

public class AppendWriterFactory {

    /**
     * Static and package-visible, so SyncAppendWriter and AsyncAppendWriter share this one
     * histogram.
     */
    static final HistogramMetric appendLatencyMetric =
            new HistogramMetric("/s3/object/append_buffer/latency",
            "Total latency of appending data to S3 objects",
            HistogramMetric.UNIT);

    private final ExecutorService executor;

    public AppendWriterFactory(ExecutorService executor) {
        this.executor = executor;
    }

    public AppendWriter createAppendWriter(FileHandle stream, long bufferSize) {
        SyncAppendWriter syncWriter = new SyncAppendWriter(stream);
        // A bufferSize equal to the threshold still gets the synchronous writer. Only larger sizes
        // are wrapped, so each append is handed to the executor and returns without waiting for
        // it.
        if (bufferSize <= S3Limits.sequentialUploadThreshold.get()) {
            return syncWriter;
        }
        return new AsyncAppendWriter(syncWriter, executor);
    }
}
