package com.peldavik.data;

/** Stops one device of the service in a thread of its own (devices shut down in parallel). */
class ServiceResumeThread extends Thread {
    private final DataService service;
    private final long deviceId;

    ServiceResumeThread(DataService service, String name, long deviceId) {
        super(name);
        this.service = service;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        service.stopDevice(deviceId);
    }
}
