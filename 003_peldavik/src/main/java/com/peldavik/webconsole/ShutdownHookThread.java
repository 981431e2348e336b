/*
 * Thread registered as a JVM shutdown hook that calls WebconsoleService.shutdown when the process
 * exits.
 */
package com.peldavik.webconsole;

class ShutdownHookThread extends Thread {

    final WebconsoleService service;

    ShutdownHookThread(WebconsoleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.shutdown();

    }
}
