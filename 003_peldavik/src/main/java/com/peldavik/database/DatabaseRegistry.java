/*
 * Keeps the database handles of devices by id and, on refresh, renders them into one HTML string
 * that toString returns until the next refresh.
 */
package com.peldavik.database;

import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.instrumentation.status.DeviceSource;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The databases of all devices of a service, for its status page. */
public class DatabaseRegistry implements DeviceSource {
    private final Map<Long, DatabaseHandle> devices = new ConcurrentSkipListMap<>();
    /**
     * Empty until the first refresh; volatile, so a reading thread sees the latest finished
     * snapshot.
     */
    private volatile String status = "";

    public void addDevice(long deviceId, DatabaseHandle databases) {
        devices.put(deviceId, databases);
    }

    public void removeDevice(long deviceId) {
        devices.remove(deviceId);
    }

    @Override
    public void refresh() {
        StringBuilder sb = new StringBuilder();
        // Devices appear in ascending id order, each under its own h2 heading.
        for (Map.Entry<Long, DatabaseHandle> device : devices.entrySet()) {
            sb.append("<h2>Device ").append(device.getKey()).append("</h2>");
            device.getValue().appendHtml(sb);
        }
        status = sb.toString();
    }

    @Override
    public String toString() {
        return status;
    }
}
