package com.peldavik.flease;

/** The flease processing shared by the devices of a service: started and stopped with it. */
public interface StorageWatcher extends FleaseScheduler {

    void start();

    void shutdown();
}
