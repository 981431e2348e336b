package com.peldavik.flease;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The flease processing of a service with several devices: one flease thread per device, all
 * created with the same timing settings, started with the manager (or when added later) and
 * watched by one stall watchdog.
 */
public class FleaseManager implements StorageWatcher {
    private final int leaseTimeoutMs;
    private final int maxDriftMs;
    private final int messageTimeoutMs;
    private final int retries;
    private final String label;
    private final Map<String, FleaseThread> services = new ConcurrentHashMap<>();
    private volatile boolean started;
    private volatile StallWatchdog watchdog;
    private boolean watchdogAttached;

    public FleaseManager(int leaseTimeoutMs, int maxDriftMs, int messageTimeoutMs, int retries, String label) {
        this.leaseTimeoutMs = leaseTimeoutMs;
        this.maxDriftMs = maxDriftMs;
        this.messageTimeoutMs = messageTimeoutMs;
        this.retries = retries;
        this.label = label;
    }

    /** The flease service of a device, sending through the given transport. */
    public FleaseService createService(ConfigHelper device, MessageTransport sender, String loggingId,
            boolean sendLearnMessages, FleaseTransport transport, FleaseCallback callback) throws IOException {
        FleaseConfig config = new FleaseConfig(leaseTimeoutMs, maxDriftMs, messageTimeoutMs, device,
                device.toString(), retries, sendLearnMessages, 0, label);
        FleaseThread thread = new FleaseThread(config, loggingId, sender, false, transport, callback);
        services.put(thread.getDeviceName(), thread);
        // The one watchdog of the manager watches the first of its threads.
        synchronized (this) {
            if (watchdog != null && !watchdogAttached) {
                thread.setListener(watchdog);
                watchdogAttached = true;
            }
            if (started && thread.getState() == Thread.State.NEW) {
                thread.start();
            }
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "flease service for %s created", device);
        return thread;
    }

    public void removeService(String deviceName) {
        FleaseThread thread = services.remove(deviceName);
        if (thread != null) {
            thread.shutdown();
        }
    }

    @Override
    public synchronized void start() {
        started = true;
        for (FleaseThread thread : services.values()) {
            if (!thread.isAlive()) {
                thread.start();
            }
        }
    }

    @Override
    public void shutdown() {
        started = false;
        for (FleaseThread thread : services.values()) {
            thread.shutdown();
        }
        services.clear();
    }

    @Override
    public void setWatchdog(StallWatchdog watchdog) {
        this.watchdog = watchdog;
    }
}
