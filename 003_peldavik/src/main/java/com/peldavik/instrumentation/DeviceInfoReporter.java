package com.peldavik.instrumentation;

import com.peldavik.common.devices.DeviceScanner;
import com.peldavik.foundation.concurrent.PeriodicScheduler;

/** DeviceMonitor for services that find their devices with a DeviceScanner. */
public class DeviceInfoReporter extends DeviceMonitor {

    public DeviceInfoReporter(String serviceUuid, DeviceScanner scanner, PeriodicScheduler scheduler) {
        super(scanner::scan, serviceUuid, scheduler);
    }
}
