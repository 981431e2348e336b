/*
 * Writes each buffer straight to the file handle on the caller's thread. It times every append and
 * the close under their operation labels, plus the writer's whole lifetime.
 */
package com.peldavik.s3.tempfiles;

import com.peldavik.client.FileHandle;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricTimer;

class SyncAppendWriter implements AppendWriter {

    private final FileHandle peldavikStream;
    private final MetricTimer latencyTimer;

    SyncAppendWriter(FileHandle peldavikStream) {
        this.peldavikStream = peldavikStream;
        // Started at construction and stopped in close, so it measures how long the writer was
        // open.
        this.latencyTimer = AppendWriterFactory.appendLatencyMetric.start();
    }

    @Override
    public void append(ReusableBuffer buffer) {
        // A null buffer is ignored, matching the async writer's flush-only call.
        if (buffer != null) {
            MetricTimer timer = AppendWriterFactory.appendLatencyMetric.start();
            peldavikStream.write(buffer);
            timer.stop(AppendOperation.APPEND.toString());
        }
    }

    @Override
    public void close() {
        MetricTimer timer = AppendWriterFactory.appendLatencyMetric.start();
        try {
            peldavikStream.close();
        } finally {
            timer.stop(AppendOperation.CLOSE.toString());
            // Both timers stop in the finally block, so a failing close is still recorded.
            latencyTimer.stop();
        }
    }
}
