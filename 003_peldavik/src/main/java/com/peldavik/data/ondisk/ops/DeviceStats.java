/*
 * Collects storage statistics for one device. In-flight and open-file tracking live in the
 * instance. The byte counters, the refusal and failure counters and the latency histogram are
 * static and shared by every device, and each sample is tagged with the "device-id=" label built
 * in the constructor. Timers from the factory methods record microseconds into the shared latency
 * metric under an "op=" label, and toErrorResponse counts a failure and maps the throwable to an
 * RPC error response. Callers must pair startOperation with finishOperation.
 */
package com.peldavik.data.ondisk.ops;

import com.peldavik.bridge.CallErrorException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.instrumentation.metrics.ThreadLock;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Statistics of the storage operations of one device: operations in flight, open files, bytes,
 * latencies per operation and counts of refused and failed requests.
 */
public class DeviceStats {
    /**
     * The histogram is static, so there is one for all devices, and samples are told apart only by
     * their device and op labels.
     */
    private static final LatencyMetric latency = new LatencyMetric("/osd/storage/operation_latency",
            "Latency of storage operations on a device", LatencyMetric.DEFAULT_BUCKETS);
    private static final Counter2 bytesRead = new Counter2("/osd/storage/bytes_read",
            Metrics$MetricDescription$Unit.BYTES, "Bytes read from the device");
    private static final Counter2 bytesWritten = new Counter2("/osd/storage/bytes_written",
            Metrics$MetricDescription$Unit.BYTES, "Bytes written to the device");
    private static final Counter2 refused = new Counter2("/osd/storage/refused_operations",
            Metrics$MetricDescription$Unit.NO_UNIT, "Storage operations refused, by reason");
    private static final Counter2 failed = new Counter2("/osd/storage/failed_operations",
            Metrics$MetricDescription$Unit.NO_UNIT, "Storage operations failed, by operation");

    private final String deviceId;
    private final String deviceLabel;
    /**
     * There is no floor: a finishOperation without a matching startOperation drives the count
     * below zero.
     */
    private final AtomicInteger operationsInFlight = new AtomicInteger();
    /**
     * This is a set, so opening the same file twice and closing it once leaves it marked closed.
     */
    private final Set<String> openFiles = ConcurrentHashMap.newKeySet();

    public DeviceStats(String deviceId) {
        this.deviceId = deviceId;
        this.deviceLabel = "device-id=" + deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void startOperation() {
        operationsInFlight.incrementAndGet();
    }

    public void finishOperation() {
        operationsInFlight.decrementAndGet();
    }

    public int getOperationsInFlight() {
        return operationsInFlight.get();
    }

    public void markFileOpened(String fileId) {
        openFiles.add(fileId);
    }

    public void markFileClosed(String fileId) {
        openFiles.remove(fileId);
    }

    public boolean isFileOpen(String fileId) {
        return openFiles.contains(fileId);
    }

    public int getOpenFileCount() {
        return openFiles.size();
    }

    public void addBytesRead(long bytes) {
        bytesRead.add(deviceLabel, bytes);
    }

    public void addBytesWritten(int bytes) {
        bytesWritten.add(deviceLabel, bytes);
    }

    /**
     * Each call returns a new DeviceTimer, so two timers never share a start time.
     */
    private LatencyTimer timer(String op) {
        return new DeviceTimer(op);
    }

    public LatencyTimer writeTimer() {
        return timer("write");
    }

    public LatencyTimer readTimer() {
        return timer("read");
    }

    public LatencyTimer truncateTimer() {
        return timer("truncate");
    }

    public LatencyTimer syncTimer() {
        return timer("sync");
    }

    public LatencyTimer closeTimer() {
        return timer("close");
    }

    public LatencyTimer deleteTimer() {
        return timer("delete");
    }

    /** A running timer of a write of the given size. */
    public LatencyTimer startWriteTimer(int bytes) {
        // Writes of 1 << 20 = 1048576 bytes or more go under op=write_large; 1048575 bytes is
        // still recorded as write.
        LatencyTimer t = timer(bytes >= (1 << 20) ? "write_large" : "write");
        // Calling start here returns the timer already running; the other factory methods rely on
        // the start time set at construction.
        t.start();
        return t;
    }

    /** The time a read holds the device, ended by release(). */
    public ThreadLock startReadTimer(int lockId) {
        return new MetricTimer(latency, deviceLabel, "op=read").start();
    }

    public void countChecksumMismatch() {
        refused.add(deviceLabel + ",reason=checksum_mismatch", 1);
    }

    public void countCorruptedObject() {
        refused.add(deviceLabel + ",reason=corrupted_object", 1);
    }

    public void countFastWriteConflict() {
        refused.add(deviceLabel + ",reason=fast_write_conflict", 1);
    }

    public void countOutOfQuota() {
        refused.add(deviceLabel + ",reason=out_of_quota", 1);
    }

    public void countThrottledWrite() {
        refused.add(deviceLabel + ",reason=throttled", 1);
    }

    /** The error response for a failed operation; unexpected failures are logged. */
    public RPC$RPCHeader$ErrorResponse toErrorResponse(String fileId, String op, Throwable t) {
        // The failure is counted before classification, so every call adds one to the op's failure
        // count, whatever the throwable.
        failed.add(deviceLabel + ",op=" + op, 1);
        // Errors that already carry a response are passed through unchanged and are not logged.
        if (t instanceof ErrorResponseException) {
            return ((ErrorResponseException) t).getErrorResponse();
        }
        // errno 28 from a call maps to DEVICE_FULL without logging; other errnos go on to the
        // checks below.
        if (t instanceof CallErrorException && ((CallErrorException) t).getErrno() == 28) {
            return RpcChecks.getErrorResponse(RPC$ErrorType.DEVICE_FULL,
                    "device %s is full (f:%s %s)", deviceId, fileId, op);
        }
        // This test must stay before the IOException test, because FileNotFoundException is a
        // subclass and would otherwise be logged and reported as IO_ERROR.
        if (t instanceof FileNotFoundException) {
            return RpcChecks.getErrorResponse(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "file %s not found on device %s (%s)", fileId, deviceId, op);
        }
        if (t instanceof IOException) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "%s failed for file %s on device %s: %s", op, fileId, deviceId, t);
            return RpcChecks.getErrorResponse(RPC$ErrorType.IO_ERROR, "%s failed for file %s: %s",
                    op, fileId, t.getMessage());
        }
        // Anything else, such as a RuntimeException, is logged through logError and answered as
        // INTERNAL_SERVER_ERROR.
        Logging.logError(Logging.LEVEL_ERROR, this, t);
        return RpcChecks.getErrorResponse(RPC$ErrorType.INTERNAL_SERVER_ERROR, "%s failed for file %s: %s",
                op, fileId, t);
    }

    /** Times one operation of this device. */
    private final class DeviceTimer implements LatencyTimer {
        private final String op;
        /**
         * The start time is set at construction, so a timer that is never started still measures
         * from its creation.
         */
        private long startNanos = System.nanoTime();

        DeviceTimer(String op) {
            this.op = op;
        }

        @Override
        public void start() {
            startNanos = System.nanoTime();
        }

        @Override
        public long stop() {
            return record(null);
        }

        /**
         * Converts to microseconds by integer division, so 2,500,700 ns gives 2500 and anything
         * under 1000 ns gives 0.
         */
        @Override
        public long record(String label) {
            long micros = (System.nanoTime() - startNanos) / 1000;
            latency.bind(deviceLabel, "op=" + op).record(micros);
            return micros;
        }

        /**
         * Measures the same span as record but records nothing, so it can be read again and again
         * while the timer runs.
         */
        @Override
        public long elapsed() {
            return (System.nanoTime() - startNanos) / 1000;
        }
    }
}
