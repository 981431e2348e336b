/*
 * On each run, every device of the service is visited. Its executor is asked to fail the requests
 * stalled longer than the configured time with a retry-on-another-device error, and the number of
 * stalled workers is logged. When that number reaches the executor's thread count and the watchdog
 * flag is set, the device is stopped. Devices with no stalled worker are skipped without a log
 * line.
 */
package com.peldavik.data;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fails the requests that stall the workers of a device's scheduler. When every worker of a
 * device is stalled and watchdog.shutdownOnAllThreadsStalled is set, the device is stopped.
 */
class StalledWorkerChecker implements Runnable {
    /**
     * Defaults to 60 seconds unless set under watchdog.stalledWorkerTime. In the run loop it
     * becomes 60,000 ms and then 60,000,000,000 ns for failStalled.
     */
    private static final TimeConstant stallTime =
            new TimeConstant("watchdog.stalledWorkerTime", 60, TimeUnit.SECONDS);

    /**
     * Built once and handed to every failed request. Its type tells clients to retry on another
     * device right away.
     */
    private static final RPC$RPCHeader$ErrorResponse stalledError = RpcChecks.getErrorResponse(
            RPC$ErrorType.RETRY_OTHER_IMMEDIATELY, "Request stalled on the storage device.");

    private final DataService service;

    StalledWorkerChecker(DataService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The raw entry set is cast per entry, with keys used as device ids and values as devices.
        for (Object o : service.devices.entrySet()) {
            Map.Entry<Long, StorageDevice> e = (Map.Entry<Long, StorageDevice>) o;
            int stalled = e.getValue().getExecutor().failStalled(
                    TimeUnit.MILLISECONDS.toNanos(stallTime.getInMs()), stalledError);
            if (stalled == 0) {
                continue;
            }
            Logging.logMessage(Logging.LEVEL_ERROR, this, "%d stalled worker(s) on device %d", stalled, e.getKey());
            // The comparison is >=, so with 4 threads, 4 stalled workers stop the device while 3
            // are only logged. The flag is read on each run, so a change takes effect on the next
            // one.
            if (stalled >= e.getValue().getExecutor().getThreadCount()
                    && DataService.watchdogShutdownOnStall.get()) {
                Logging.logMessage(2, this, "All workers of device %d stalled, stopping it", e.getKey());
                service.stopDevice(e.getKey());
            }
        }
    }
}
