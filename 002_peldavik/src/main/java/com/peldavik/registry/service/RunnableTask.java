/*
 * A Runnable whose run simply calls scheduleNextTimeout on the VirtualIpService it was built with.
 */
package com.peldavik.registry.service;

class RunnableTask implements Runnable {

    private final VirtualIpService service;

    RunnableTask(VirtualIpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.scheduleNextTimeout();
    }
}
