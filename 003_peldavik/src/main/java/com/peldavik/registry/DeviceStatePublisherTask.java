package com.peldavik.registry;

/**
 * Periodically republishes the device state to the placement stream subscribers.
 */
class DeviceStatePublisherTask implements Runnable {
    private final RegistryServer2 server;

    DeviceStatePublisherTask(RegistryServer2 server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.refreshDeviceMonitor();
    }
}
